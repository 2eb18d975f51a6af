/*
 * Schedules the app's alarms through AlarmManager; all of them are delivered to AlarmReceiver and
 * told apart by action. rescheduleAll cancels and rebuilds up to 40 lesson reminders for today and
 * tomorrow, plus one morning alarm. It then calls scheduleWidgetTick, which sets a single alarm
 * for the next lesson boundary. Every call reloads the schedule from Store, and each alarm kind
 * owns a fixed request code or code range so it can be found and replaced later.
 */
package ru.cyroza.shkola

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

object Alarms {
    /**
     * Lesson reminders take consecutive codes from here, capped at 40 by rescheduleAll.
     */
    private const val LESSON_BASE = 1000   // requestCode 1000..1039
    private const val MORNING = 2000
    private const val TICK = 3000

    const val A_LESSON = "ru.demo.shkola.LESSON"
    const val A_MORNING = "ru.demo.shkola.MORNING"
    const val A_TICK = "ru.demo.shkola.TICK"

    private fun am(ctx: Context) = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /** Разрешено ли ставить точные будильники (иначе ставятся неточные). */
    fun canExact(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am(ctx).canScheduleExactAlarms()

    private fun ms(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private fun pi(ctx: Context, code: Int, intent: Intent) = PendingIntent.getBroadcast(
        ctx, code, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancelling an unused
     * code does nothing; matching ignores extras, so code and action are enough.
     */
    private fun cancel(ctx: Context, code: Int, action: String) {
        PendingIntent.getBroadcast(
            ctx, code,
            Intent(ctx, AlarmReceiver::class.java).setAction(action),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)?.also {
            am(ctx).cancel(it); it.cancel()
        }
    }

    /**
     * Falls back to an inexact alarm when exact ones are not allowed; both variants may fire while
     * the device is idle.
     */
    private fun set(ctx: Context, at: LocalDateTime, p: PendingIntent) {
        val t = ms(at)
        if (canExact(ctx)) am(ctx).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, p)
        else am(ctx).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, p)
    }

    /** Пересчитать и поставить все будильники уроков (на сегодня+завтра, за 2 мин) и утренний. */
    fun rescheduleAll(ctx: Context) {
        val st = Store.load(ctx)
        val now = LocalDateTime.now()

        // Clear all 40 lesson slots first so reminders from an older plan cannot survive.
        for (i in 0 until 40) cancel(ctx, LESSON_BASE + i, A_LESSON)

        var code = LESSON_BASE
        for (d in listOf(now.toLocalDate(), now.toLocalDate().plusDays(1))) {
            val dp = st.plan(d) ?: continue
            for (l in dp.lessons) {
                // Example: startMin 500 gives 08:20, so the reminder fires at 08:18.
                val at = d.atTime(l.startMin / 60, l.startMin % 60).minusMinutes(2)
                if (at.isAfter(now) && code < LESSON_BASE + 40) {
                    val (room, kind) = Merge.splitRoom(l.room)
                    set(ctx, at, pi(ctx, code,
                        Intent(ctx, AlarmReceiver::class.java).setAction(A_LESSON)
                            .putExtra("subject", l.subject).putExtra("room", room).putExtra("kind", kind)
                            .putExtra("teacher", l.teacher.orEmpty())
                            .putExtra("time", l.startText)))
                    // Only scheduled lessons use up a code, so the codes stay contiguous.
                    code++
                }
            }
        }

        // утренний
        val mm = Prefs.morningMin(ctx)
        var next: LocalDateTime? = null
        // Searches today plus the next seven days for the first school day whose morning time is
        // still ahead; if none is found, only the cancel below runs.
        for (k in 0..7) {
            val d = now.toLocalDate().plusDays(k.toLong()); val dp = st.plan(d)
            if (dp != null && !dp.dayOff) {
                val m = d.atTime(mm / 60, mm % 60)
                if (m.isAfter(now)) { next = m; break }
            }
        }
        cancel(ctx, MORNING, A_MORNING)
        next?.let { set(ctx, it, pi(ctx, MORNING,
            Intent(ctx, AlarmReceiver::class.java).setAction(A_MORNING))) }

        scheduleWidgetTick(ctx)
    }

    /** Следующий тик для обновления виджета в момент смены состояния (+5 сек). */
    fun scheduleWidgetTick(ctx: Context) {
        val st = Store.load(ctx)
        val now = LocalDateTime.now()
        val today = now.toLocalDate()
        val nowMin = now.hour * 60 + now.minute
        val marks = mutableListOf<LocalDateTime>()
        st.plan(today)?.items?.forEach {
            if (it.startMin > nowMin) marks.add(today.atTime(it.startMin / 60, it.startMin % 60))
            if (it.endMin > nowMin) marks.add(today.atTime(it.endMin / 60, it.endMin % 60))
        }
        // Just after tomorrow's midnight, so the widget also refreshes when the day changes.
        marks.add(LocalDate.now().plusDays(1).atStartOfDay().plusMinutes(1))
        val next = marks.filter { it.isAfter(now) }.minOrNull() ?: return
        set(ctx, next.plusSeconds(5),
            pi(ctx, TICK, Intent(ctx, AlarmReceiver::class.java).setAction(A_TICK)))
    }
}
