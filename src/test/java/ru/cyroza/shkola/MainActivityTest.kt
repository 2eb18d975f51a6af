/*
 * Compose UI tests of MainActivity launched through ActivityScenario against the diary site that
 * Phone serves. The tall screen qualifier keeps every list item laid out, so nodes can be found
 * without scrolling. Notification tests start the activity with the content intent of the last
 * posted notification.
 */
package ru.cyroza.shkola

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.webkit.WebView
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.cyroza.shkola.stubs.AppRunner

@RunWith(AppRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class MainActivityTest {
    private val phone = Phone()
    private val ui = createEmptyComposeRule()
    /**
     * Phone is the outer rule, so the site is up before the compose rule starts and stays up until
     * it ends.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(phone).around(ui)

    private fun launch(intent: Intent? = null) = ActivityScenario.launch<MainActivity>(
        intent ?: phone.app.packageManager.getLaunchIntentForPackage(phone.app.packageName)!!)
    private fun notificationIntent() = shadowOf(shadowOf(phone.app.getSystemService(android.app.NotificationManager::class.java))
        .allNotifications.last().contentIntent).savedIntent
    /**
     * Top edge of a text node in root coordinates, used to compare the order of rows.
     */
    private fun top(text: String) = ui.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun launcherOpensTheDay() {
        saveStore(phone.app, schoolDay(LocalDate.now().plusDays(1)))
        launch()
        ui.onNodeWithText("ЗАВТРА · ПЕРВЫЙ УРОК В 8:30").assertExists()
        ui.onNodeWithText("1  8:30  Математика  214").assertExists()
    }

    @Test fun notificationsOpenMarksInDateOrderAndTheLoginTab() {
        // Marks are saved newest first, and the screen must show them oldest first.
        Store(marks = listOf(Mark("1", "Физика", "2026-12-03", 1.0, "5"), Mark("2", "Химия", "2026-12-01", 2.0, "4"),
            Mark("3", "Биология", "2026-11-28", 1.0, "зач"))).save(phone.app)
        Notify.newMarks(phone.app, Store.load(phone.app).marks)
        launch(notificationIntent())
        // Opening the mark notification lands on the marks tab with 28.11 above 01.12 above 03.12.
        assertTrue(top("Биология") < top("Химия") && top("Химия") < top("Физика"))
        // Only the mark with weight 2.0 carries a weight suffix.
        ui.onNodeWithText("×2 ", substring = true).assertExists()
        Notify.login(phone.app, false)
        launch(notificationIntent())
        // The login notification opens the tab that has the «Войти» button.
        ui.onNodeWithText("Войти").assertExists()
    }

    /**
     * Two attachments on today's first lesson: one the site serves and one it does not have.
     */
    @Test fun homeworkFileDownloadsAndOpensOrSaysItCouldNot() {
        val file = FileRef("geometry.pdf", WebLoader.SITE + "/files/geometry.pdf")
        val missing = FileRef("missing.pdf", WebLoader.SITE + "/files/missing.pdf")
        saveStore(phone.app, schoolDay(LocalDate.now()).let { it.copy(items = listOf(it.items[0].copy(files = listOf(file, missing)))) })
        launch()
        ui.onNodeWithText("Задания").performClick()
        ui.onNodeWithText("geometry.pdf").performClick()
        // Before signing in, the download fails, a toast is shown and no viewer is started.
        phone.pump { ShadowToast.getLatestToast() != null }
        assertEquals("Не удалось скачать «geometry.pdf»", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(phone.app).nextStartedActivity)

        // After Phone signs in through its own WebView, the same download succeeds.
        phone.login()
        ui.onNodeWithText("geometry.pdf").performClick()
        var opened: Intent? = null
        phone.pump { opened = shadowOf(phone.app).nextStartedActivity; opened != null }
        assertEquals(Intent.ACTION_VIEW to "content", opened!!.action to opened!!.data!!.scheme)
        assertTrue(opened!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The file lands in cacheDir/files under its own name with PDF content.
        assertTrue(java.io.File(phone.app.cacheDir, "files/geometry.pdf").readText().startsWith("%PDF"))

        ui.onNodeWithText("missing.pdf").performClick()
        // A file missing on the site also ends in a toast and no viewer.
        phone.pump { ShadowToast.getTextOfLatestToast() == "Не удалось скачать «missing.pdf»" }
        assertEquals(null, shadowOf(phone.app).nextStartedActivity)
    }

    @Test fun loginThroughTheSiteStartsASync() {
        // Starts on tab 3, where the login button is.
        val screen = launch(Intent(phone.app, MainActivity::class.java).putExtra("tab", 3))
        ui.onNodeWithText("Войти").performClick()
        ui.waitForIdle()
        var web: WebView? = null
        screen.onActivity { web = phone.findWeb(it.window.decorView) }
        phone.signIn(web!!)
        val work = WorkManager.getInstance(phone.app)
        // Signing in closes the WebView and runs the sync-now work until it finishes.
        phone.pump { work.getWorkInfosForUniqueWork("sync-now").get().any { it.state.isFinished } }
        ui.waitForIdle()
        screen.onActivity { assertEquals(null, phone.findWeb(it.window.decorView)) }
        // After that sync, the store has plans and no recorded problem.
        assertEquals(null, Store.load(phone.app).problem)
        assertTrue(Store.load(phone.app).plans.isNotEmpty())
    }

    @Test fun settingsMoveTheMorningWithinBoundsAndRememberThePlace() {
        launch(Intent(phone.app, MainActivity::class.java).putExtra("tab", 3))
        // Each +10 or −10 moves the morning time by ten minutes; nine steps up read 8:00.
        repeat(9) { ui.onNodeWithText("+10").performClick() }
        ui.onNodeWithText("Утром «что взять» в 8:00").assertExists()
        // Thirty-one steps down from 8:00 would pass 5:00 by far, yet the screen stops at 5:00.
        repeat(31) { ui.onNodeWithText("−10").performClick() }
        ui.onNodeWithText("Утром «что взять» в 5:00").assertExists()
        ui.onNodeWithText("Показывать уведомления").assert(hasText("вкл"))
        ui.onNodeWithText("Доступ к местоположению").assert(hasText("выкл"))

        ui.onNodeWithText("Я в школе — запомнить место").performClick()
        phone.pump { ShadowToast.getLatestToast() != null }
        // Without location permission, remembering the school fails with a toast.
        assertEquals("Не удалось определить место", ShadowToast.getTextOfLatestToast())
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = phone.app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.7; longitude = 37.6; accuracy = 30f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
        ui.onNodeWithText("Я в школе — запомнить место").performClick()
        phone.pump { ShadowToast.shownToastCount() == 2 }
        assertEquals("Запомнил место школы", ShadowToast.getTextOfLatestToast())
        // A fix with 30 m accuracy stores radius 250, while PresenceTest shows 180 m giving 360.
        assertEquals(250f, Prefs.schoolRadius(phone.app))
    }
}
