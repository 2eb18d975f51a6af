/*
 * Runs the app's sync against the local diary site through the Phone rule, then checks what Store
 * holds and what the notification shade shows. The first test logs in and syncs. It expects this
 * week's Monday with four numbered lessons and their details, two break items, a plan for next
 * week and three marks, and no notification for marks seen on that first sync. A mark then added
 * to the site gives exactly one notice. The second test walks through the failures. With no login
 * it expects problem "login" and a single reminder, with captcha on it expects "captcha", and with
 * the site stopped it expects "net" while the cached plans and marks stay.
 */
package ru.cyroza.shkola

import android.app.NotificationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.cyroza.shkola.stubs.AppRunner
import java.time.DayOfWeek
import java.time.LocalDate

@RunWith(AppRunner::class)
class SyncTest {
    @get:Rule val phone = Phone()
    /**
     * This is a getter, so each read asks the shadow NotificationManager again and sees notices
     * posted since the last check.
     */
    private val notes get() = shadowOf(phone.app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun syncLoadsThePagesAndNotifiesOnlyNewMarks() {
        phone.login()
        phone.sync()
        val st = Store.load(phone.app)
        assertNull(st.problem)
        assertEquals("u.1914", st.sid)
        val monday = st.plan(LocalDate.now().with(DayOfWeek.MONDAY))!!
        assertEquals(listOf("1", "2", "3", "4"), monday.lessons.map { it.num })
        val math = monday.lessons[1]
        assertEquals("Математика" to "214", math.subject to math.room)
        assertEquals("Иванова А. П.", math.teacher)
        assertEquals("№ 245, 247. Принести циркуль", math.task)
        assertEquals("geometry.pdf", math.files.single().name)
        assertEquals(listOf("Перемена", "Завтрак"), monday.items.filter { it.kind == "break" }.map { it.subject })
        assertTrue(st.plan(LocalDate.now().with(DayOfWeek.MONDAY).plusWeeks(1)) != null)
        assertEquals(3, st.marks.size)
        // The three marks loaded on the first sync are not new, so none of them may raise a
        // notice.
        assertTrue(notes.isEmpty())

        // Adds a fourth mark with the unseen id m9. The next sync must post one notice whose title
        // joins its subject and value: "Физика: оценка 4".
        phone.editData { getJSONArray("marks").put(JSONObject("""{"id":"m9","subject":"Физика","date":"2026-12-10","value":"4"}""")) }
        phone.sync()
        assertEquals("Физика: оценка 4", notes.single().extras.getString("android.title"))
    }

    @Test fun loginCaptchaAndNetErrorsKeepTheCache() {
        phone.sync()
        assertEquals("login", Store.load(phone.app).problem)
        assertEquals("Нужно снова войти в дневник", notes.single().extras.getString("android.title"))
        // Clears the shade so the following check sees only what the second sync posts.
        phone.app.getSystemService(NotificationManager::class.java).cancelAll()
        phone.sync()
        assertTrue("no second reminder within 6 h", notes.isEmpty())

        // With this flag on, DiarySite answers every request with the robot check page before it
        // looks at the login or the session.
        phone.site.captcha = true
        phone.sync()
        assertEquals("captcha", Store.load(phone.app).problem)

        phone.site.captcha = false
        phone.login()
        phone.sync()
        val before = Store.load(phone.app)
        // Stopping the server makes every request fail; the plans and marks saved before must
        // survive that sync unchanged.
        phone.site.stop()
        phone.sync()
        val after = Store.load(phone.app)
        assertEquals("net", after.problem)
        assertEquals(before.plans.keys, after.plans.keys)
        assertEquals(before.marks, after.marks)
    }
}
