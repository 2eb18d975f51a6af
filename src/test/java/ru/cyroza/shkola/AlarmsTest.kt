/*
 * Robolectric tests for Alarms and AlarmReceiver, each run with a Phone rule giving the app and
 * the diary site. Each test saves a Store, asks Alarms to schedule or sends the receiver a
 * broadcast, then reads pending alarms from the shadow AlarmManager. It filters them by the action
 * of their PendingIntent, fires them and checks the resulting notifications or widget views.
 */
package ru.cyroza.shkola

import android.app.AlarmManager
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import ru.cyroza.shkola.stubs.AppRunner

@RunWith(AppRunner::class)
class AlarmsTest {
    @get:Rule val phone = Phone()
    private val am get() = shadowOf(phone.app.getSystemService(AlarmManager::class.java))
    private val notes get() = shadowOf(phone.app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Picks alarms by the action of the intent saved in their PendingIntent, since several kinds
     * share one AlarmManager.
     */
    private fun alarms(action: String) = am.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == action }
    /**
     * Converts local time to epoch ms in the device zone, the unit of triggerAtMs.
     */
    private fun ms(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    /**
     * Firing only queues the broadcast; idling the main looper runs the receiver.
     */
    private fun fire(a: ShadowAlarmManager.ScheduledAlarm) { am.fireAlarm(a); shadowOf(Looper.getMainLooper()).idle() }

    @Test fun lessonRemindersTwoMinutesBeforeEachLesson() {
        val tomorrow = LocalDate.now().plusDays(1)
        saveStore(phone.app, schoolDay(tomorrow))
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        Alarms.rescheduleAll(phone.app)
        val lessons = alarms(Alarms.A_LESSON).sortedBy { it.triggerAtMs }
        // Lessons at 8:30 and 9:25 give reminders at 8:28 and 9:23. The break between them gets no
        // alarm.
        assertEquals(listOf(ms(tomorrow.atTime(8, 28)), ms(tomorrow.atTime(9, 23))), lessons.map { it.triggerAtMs })
        // While exact alarms are not allowed, no lesson alarm may have an exact window.
        assertTrue("inexact without the permission", lessons.none { it.windowLengthMs == ShadowAlarmManager.WINDOW_EXACT })
        fire(lessons[0])
        assertEquals("Математика через 2 мин · каб. 214", notes.last().extras.getString("android.title"))
        assertEquals("lessons", notes.last().channelId)
        fire(lessons[1])
        // A lesson without a room gets "кабинет не указан" in the title.
        assertEquals("Физкультура через 2 мин · кабинет не указан", notes.last().extras.getString("android.title"))
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        Alarms.rescheduleAll(phone.app)
        // Once exact alarms are allowed, rescheduling makes every lesson alarm exact.
        assertTrue(alarms(Alarms.A_LESSON).all { it.windowLengthMs == ShadowAlarmManager.WINDOW_EXACT })
    }

    @Test fun morningListsWhatToBringThenSchedulesTheNextMorning() {
        saveStore(phone.app, schoolDay(LocalDate.now()), schoolDay(LocalDate.now().plusDays(1)))
        phone.app.sendBroadcast(Intent(phone.app, AlarmReceiver::class.java).setAction(Alarms.A_MORNING))
        shadowOf(Looper.getMainLooper()).idle()
        val n = notes.single()
        assertEquals("Сегодня в школу к 8:30 — что взять", n.extras.getString("android.title"))
        assertTrue(n.extras.getCharSequence("android.bigText")!!.contains("Спортивная форма"))
        val next = alarms(Alarms.A_MORNING).single().triggerAtMs
        // The next morning alarm must lie in the future and a whole number of days from 6:40
        // today.
        assertTrue(next > System.currentTimeMillis() && (next - ms(LocalDate.now().atTime(6, 40))) % 86_400_000L == 0L)

        // A plan for today with no items; the second broadcast must add no notification.
        saveStore(phone.app, DayPlan(LocalDate.now(), null, emptyList()))
        phone.app.sendBroadcast(Intent(phone.app, AlarmReceiver::class.java).setAction(Alarms.A_MORNING))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("no reminder on a day off", 1, notes.size)
    }

    @Test fun widgetTicksAtTheNextChangeAndRedraws() {
        val widgets = shadowOf(AppWidgetManager.getInstance(phone.app))
        val id = phone.placeWidget()
        Alarms.scheduleWidgetTick(phone.app)
        val tick = alarms(Alarms.A_TICK).single()
        // With no lessons stored, the next widget tick is 00:01:05 tomorrow.
        assertEquals(ms(LocalDate.now().plusDays(1).atStartOfDay().plusMinutes(1).plusSeconds(5)), tick.triggerAtMs)

        val now = LocalDateTime.now()
        val start = now.hour * 60 + now.minute + 30
        // Skipped when a lesson 30 minutes from now would run past midnight.
        if (start + 45 < 24 * 60) {
            saveStore(phone.app, DayPlan(now.toLocalDate(), null, listOf(lesson("1", "Химия", "${hm(start)}-${hm(start + 45)}"))))
            Alarms.scheduleWidgetTick(phone.app)
            // A lesson ahead moves the tick to its start plus 5 seconds.
            assertEquals(ms(now.toLocalDate().atTime(start / 60, start % 60).plusSeconds(5)), alarms(Alarms.A_TICK).single().triggerAtMs)
        }
        saveStore(phone.app, schoolDay(now.toLocalDate().plusDays(1)))
        fire(alarms(Alarms.A_TICK).single())
        // Firing the tick redraws the widget from the newly saved store, which now has tomorrow's
        // first lesson at 8:30.
        assertEquals("ЗАВТРА · ПЕРВЫЙ УРОК В 8:30", widgets.getViewFor(id).findViewById<TextView>(R.id.w_hero_label).text.toString())
    }
}
