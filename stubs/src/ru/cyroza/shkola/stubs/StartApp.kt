// The README's start command. An Android app is started by its host, and here the host is
// Robolectric: this runs the app as a phone would, against the diary stand-in site, and writes
// pictures of what it shows. Not part of the test command (its name is not a test's).
package ru.cyroza.shkola.stubs

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.cyroza.shkola.DayWidget
import ru.cyroza.shkola.MainActivity
import ru.cyroza.shkola.Phone
import ru.cyroza.shkola.R

@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
class StartApp {
    private val phone = Phone()
    private val ui = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(phone).around(ui)
    private val out = File("target/screens").apply { mkdirs() }

    private fun save(b: Bitmap, name: String) = File(out, name).also { f ->
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${f.absolutePath}")
    }

    @Test fun start() {
        println("diary stand-in at ${phone.site.url}, data ${System.getProperty("site.data") ?: "stubs/site.json"}")
        val widgets = shadowOf(AppWidgetManager.getInstance(phone.app))
        val widget = phone.placeWidget()
        val screen = ActivityScenario.launch<MainActivity>(phone.app.packageManager.getLaunchIntentForPackage(phone.app.packageName)!!)

        ui.onNodeWithText("Ещё").performClick()
        ui.onNodeWithText("Войти").performClick()
        ui.waitForIdle()
        var web: WebView? = null
        screen.onActivity { web = phone.findWeb(it.window.decorView) }
        phone.signIn(web!!)
        // Once in, the login closes and starts the forced sync.
        phone.pump { ui.waitForIdle(); var gone = false; screen.onActivity { gone = phone.findWeb(it.window.decorView) == null }; gone }
        phone.syncDone()

        listOf("Сегодня", "Задания", "Оценки", "Ещё").forEachIndexed { i, tab ->
            ui.onNodeWithText(tab).performClick()
            ui.waitForIdle()
            save(ui.onRoot().captureToImage().asAndroidBitmap(), "tab$i.png")
        }
        val v = widgets.getViewFor(widget)
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1100, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 720, 1100)
        save(Bitmap.createBitmap(720, 1100, Bitmap.Config.ARGB_8888).also { v.draw(android.graphics.Canvas(it)) }, "widget.png")
    }
}
