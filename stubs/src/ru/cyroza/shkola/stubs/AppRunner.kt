// Stand-in for the part of Android's process start that Robolectric leaves out: the manifest's
// content providers are created before Application.onCreate (so androidx.startup starts WorkManager),
// and each test gets a fresh process (WorkManager's and androidx.startup's singletons cleared).
package ru.cyroza.shkola.stubs

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox

class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    // HtmlUnit's httpclient must not meet android-all's own org.apache.http classes.
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("org.apache.http").build()

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val env = (sandbox as AndroidSandbox).testEnvironment
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        val cl = sandbox.robolectricClassLoader
        for ((cls, field) in listOf("androidx.work.impl.WorkManagerImpl" to "sDelegatedInstance",
                "androidx.work.impl.WorkManagerImpl" to "sDefaultInstance", "androidx.startup.AppInitializer" to "sInstance"))
            cl.loadClass(cls).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
