/*
 * Builds and posts every notification the app shows, on four channels: lesson reminders, new
 * marks, the morning list and re-login requests. Every public builder starts from base() and posts
 * through show(), which drops the notification silently when posting is not permitted. Lesson,
 * morning and login notifications use fixed ids, so each new one replaces the previous one of its
 * kind, while marks get ids derived from the mark id. Tapping any notification opens MainActivity
 * with a "tab" extra choosing the screen. channels() must have run before anything is posted on
 * Android 8+, or the notifications will not appear.
 */
package ru.cyroza.shkola

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Уведомления приложения: каналы, напоминания об уроках, новые оценки,
 * утренний список и просьба войти заново.
 */
object Notify {
    private const val CH_LESSON = "lessons"
    private const val CH_MARKS = "marks"
    private const val CH_MORNING = "morning"
    private const val CH_LOGIN = "login"
    private const val ACCENT = 0xFF8B5CF6.toInt()  // фиолетовый

    /**
     * Calling this again with the same ids is harmless: Android updates only the name and
     * description of an existing channel and keeps the importance the user may have changed.
     */
    fun channels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CH_LESSON, "Уроки через 2 минуты",
            NotificationManager.IMPORTANCE_HIGH).apply { description = "Какой урок и в каком кабинете, за 2 минуты до начала" })
        nm.createNotificationChannel(NotificationChannel(CH_MARKS, "Новые оценки",
            NotificationManager.IMPORTANCE_HIGH).apply { description = "Когда в журнале появляется оценка" })
        nm.createNotificationChannel(NotificationChannel(CH_MORNING, "Утро: что взять",
            NotificationManager.IMPORTANCE_DEFAULT).apply { description = "Учебники, тетради и форма на сегодня" })
        nm.createNotificationChannel(NotificationChannel(CH_LOGIN, "Вход в дневник",
            NotificationManager.IMPORTANCE_DEFAULT).apply { description = "Когда сайт просит войти заново" })
    }

    /**
     * Below API 33 there is no runtime permission for posting notifications, so posting is always
     * allowed.
     */
    private fun allowed(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < 33) return true
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun open(ctx: Context, tab: Int = 0): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java)
            .putExtra("tab", tab)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The tab doubles as the request code, so each tab gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same code.
        return PendingIntent.getActivity(ctx, tab, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun show(ctx: Context, id: Int, b: NotificationCompat.Builder) {
        if (!allowed(ctx)) return
        NotificationManagerCompat.from(ctx).notify(id, b.build())
    }

    private fun base(ctx: Context, ch: String) = NotificationCompat.Builder(ctx, ch)
        .setSmallIcon(R.drawable.ic_notify)
        .setColor(ACCENT)
        .setAutoCancel(true)

    fun lesson(ctx: Context, subject: String, room: String, kind: String,
               teacher: String, time: String) {
        // A blank or "—" room gives "кабинет не указан" and drops kind; room "214" with kind
        // "лаб." gives "каб. 214 · лаб.".
        val where = if (room.isBlank() || room == "—") "кабинет не указан"
            else "каб. $room" + (if (kind.isBlank()) "" else " · $kind")
        val b = base(ctx, CH_LESSON)
            .setContentTitle("$subject через 2 мин · $where")
            .setContentText(listOf("в $time", teacher).filter { it.isNotBlank() }.joinToString(" · "))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(open(ctx, 0))
        show(ctx, 100, b)
    }

    /** По уведомлению на оценку: не больше шести, в порядке дат. */
    fun newMarks(ctx: Context, marks: List<Mark>) {
        // ISO yyyy-MM-dd strings sort chronologically as plain text; only the six earliest marks
        // are shown, and the rest get no notification.
        marks.sortedBy { it.date }.take(6).forEach { m ->
            val w = if (m.weight != 1.0) " · вес ${fmt(m.weight)}" else ""
            val title = if (m.numeric != null) "${m.subject}: оценка ${m.value}"
                        else "${m.subject}: отметка «${m.value}»"
            // The hash is masked to 0..65535, so ids fall in 200..65735, and the same mark id
            // always maps to the same id, replacing its earlier notification instead of adding a
            // second one.
            show(ctx, 200 + (m.id.hashCode() and 0xffff), base(ctx, CH_MARKS)
                .setContentTitle(title).setContentText("за ${ruDate(m.date)}$w")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(open(ctx, 2)))
        }
    }

    fun morning(ctx: Context, firstTime: String, text: String) {
        // The collapsed view shows only the first line of text, while BigTextStyle shows all of it
        // when expanded.
        show(ctx, 300, base(ctx, CH_MORNING)
            .setContentTitle("Сегодня в школу к $firstTime — что взять")
            .setContentText(text.lineSequence().firstOrNull() ?: "")
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open(ctx, 0)))
    }

    fun login(ctx: Context, captcha: Boolean) {
        show(ctx, 400, base(ctx, CH_LOGIN)
            .setContentTitle(if (captcha) "Дневник спрашивает «не робот?»"
                             else "Нужно снова войти в дневник")
            .setContentText("Открой «Школу» и нажми «Войти» — расписание снова начнёт обновляться")
            .setContentIntent(open(ctx, 3)))
    }

    /**
     * Whole weights print without a fraction: 2.0 gives "2", 1.5 gives "1.5".
     */
    fun fmt(d: Double) = if (d % 1.0 == 0.0) d.toInt().toString() else d.toString()

    /**
     * Any input that is not a valid ISO date, including an empty string, is returned unchanged.
     */
    fun ruDate(iso: String): String = try {
        LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("d MMMM", Status.RU))
    } catch (_: Throwable) { iso }
}
