package ru.cyroza.shkola

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import ru.cyroza.shkola.stubs.DiarySite

/** The app as Robolectric starts it, with the diary stand-in site on its own copy of stubs/site.json. */
class Phone : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Each test gets its own copy, so editData changes do not reach other tests.
     */
    val data: File = File.createTempFile("site", ".json").apply { deleteOnExit() }
    lateinit var site: DiarySite

    override fun before() {
        // The site.data property may point to another data file. The default path is relative to
        // the working directory.
        File(System.getProperty("site.data") ?: "stubs/site.json").copyTo(data, overwrite = true)
        site = DiarySite(data).start()
        // Granted up front, so the app can post notifications without asking.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun after() = site.stop()

    fun editData(change: JSONObject.() -> Unit) = data.writeText(JSONObject(data.readText()).apply(change).toString())

    /** Lets the main looper run (with its clock) until [done] holds. */
    fun pump(done: () -> Boolean) {
        // 2000 rounds of 300 ms give up to 600 s of looper time. The short sleep lets background
        // threads make progress.
        repeat(2000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            Thread.sleep(5)
        }
        fail("timed out")
    }

    /** A forced sync as the app starts one, run by WorkManager to the end. */
    fun sync() {
        Sync.now(app)
        syncDone()
    }

    /**
     * all on an empty list is true, so this returns at once if no "sync-now" work exists.
     */
    fun syncDone() = pump { WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync-now").get().all { it.state.isFinished } }

    /** Places the widget on the home screen; the first one placed starts a sync, which is let finish. */
    fun placeWidget(): Int = shadowOf(AppWidgetManager.getInstance(app)).createWidget(DayWidget::class.java, R.layout.widget_day)
        .also { syncDone() }

    /** Signs in on the site's form through a WebView of its own, as a user would. */
    fun login() {
        val wv = WebLoader.make(app)
        wv.loadUrl(WebLoader.SITE + "/journal-app/u.1914")
        signIn(wv)
        // Queued main-thread work runs before the WebView is destroyed.
        shadowOf(Looper.getMainLooper()).idle()
        wv.destroy()
    }

    /** Fills the login form that [wv] shows and sends it. */
    fun signIn(wv: WebView) = wv.evaluateJavascript("""document.querySelector('[name=login]').value = 'pupil';
        document.querySelector('[name=password]').value = 'secret'; document.forms[0].submit(); 1""", null)

    /**
     * Depth first; returns the first WebView found.
     */
    fun findWeb(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWeb(g.getChildAt(it)) } }
}
