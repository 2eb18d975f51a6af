/*
 * Fills a home-screen widget from the loaded store and the status computed from it. render builds
 * a single RemoteViews for the whole widget, covering the header pill, the current or next lesson
 * with its countdown, the prep and bring blocks and the day's lesson rows, and pushes that same
 * view to every given widget id. onUpdate renders and then schedules periodic sync, and onEnabled
 * schedules sync and runs one at once without rendering. updateAll looks up the widget ids itself
 * and always schedules the next widget tick, even when no widget is placed.
 */
package ru.cyroza.shkola

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Домашний виджет: дата, текущий/следующий урок с таймером, блок подготовки
 * и список уроков дня.
 *
 * Обновляется из onUpdate и через updateAll, который заодно ставит будильник
 * следующего обновления (Alarms.scheduleWidgetTick).
 */
class DayWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        render(ctx, mgr, ids); Sync.schedulePeriodic(ctx)
    }
    /**
     * Runs when the first instance is added; there is no render here, so the widget shows its
     * layout defaults until the next update.
     */
    override fun onEnabled(ctx: Context) { Sync.schedulePeriodic(ctx); Sync.now(ctx) }

    companion object {
        /**
         * Base address for the prep block's deep link, to which "#/day/<date>" is appended.
         */
        const val UCHEBA = "https://school-app.example/"

        fun updateAll(ctx: Context) {
            val m = AppWidgetManager.getInstance(ctx)
            val ids = m.getAppWidgetIds(ComponentName(ctx, DayWidget::class.java))
            // With no placed widgets, rendering is skipped but the tick below is still scheduled.
            if (ids.isNotEmpty()) render(ctx, m, ids)
            Alarms.scheduleWidgetTick(ctx)
        }

        // Палитра виджета.
        private const val VIOLET = 0xFFB49BFF.toInt()
        private const val INK    = 0xFFF1F2FA.toInt()
        private const val SOFT   = 0xFF9AA3C7.toInt()
        private const val MUTE   = 0xFF5E6485.toInt()
        private const val WARN   = 0xFFF5B754.toInt()
        private const val BLUE   = 0xFF38BDF8.toInt()

        /**
         * A fresh RemoteViews is built on every call, so every field must be set or hidden here;
         * anything left untouched falls back to the layout's defaults.
         */
        private fun render(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
            val st = Store.load(ctx)
            val v = Status.compute(ctx, st)
            val rv = RemoteViews(ctx.packageName, R.layout.widget_day)

            rv.setTextViewText(R.id.w_dow, v.dow)
            rv.setTextViewText(R.id.w_date, v.date)
            rv.setTextViewText(R.id.w_pill, v.pill)
            // Any pillKind other than "live" or "warn" gets the idle background.
            rv.setInt(R.id.w_pill, "setBackgroundResource", when (v.pillKind) {
                "live" -> R.drawable.pill_live
                "warn" -> R.drawable.pill_warn
                else -> R.drawable.pill_idle
            })
            rv.setTextColor(R.id.w_pill, if (v.pillKind == "warn") WARN else Color.WHITE)

            // ── Герой: текущий / следующий урок ───────────────────────────────────
            val h = v.hero
            // Without a hero the label tells an empty store (no plans at all) apart from a day
            // whose lessons are over; the room, timer and next line are blanked or hidden.
            if (h == null) {
                rv.setTextViewText(R.id.w_hero_label,
                    if (st.plans.isEmpty()) "НЕТ ДАННЫХ" else "ВПЕРЕДИ УРОКОВ НЕТ")
                rv.setTextViewText(R.id.w_subject,
                    if (st.plans.isEmpty()) "Открой приложение и войди в дневник" else "Отдыхай")
                rv.setTextViewText(R.id.w_sub, "")
                rv.setTextViewText(R.id.w_room, "")
                rv.setTextViewText(R.id.w_room_kind, "")
                rv.setViewVisibility(R.id.w_timer_row, View.GONE)
                rv.setViewVisibility(R.id.w_next, View.GONE)
            } else {
                rv.setTextViewText(R.id.w_hero_label, v.heroLabel ?: "")
                rv.setTextViewText(R.id.w_subject, h.subject)
                rv.setTextViewText(R.id.w_sub,
                    listOfNotNull("${h.startText}–${h.endText}", h.teacher).joinToString(" · "))
                val (rn, rk) = Merge.splitRoom(h.room)
                rv.setTextViewText(R.id.w_room, rn)
                // Room names of up to 6 characters are drawn at 30sp and longer ones at 15sp, so a
                // 3-character room is large and a 7-character one is small.
                rv.setTextViewTextSize(R.id.w_room, TypedValue.COMPLEX_UNIT_SP,
                    if (rn.length <= 6) 30f else 15f)
                rv.setTextViewText(R.id.w_room_kind, rk)

                // Таймер — системный Chronometer с обратным отсчётом.
                val tt = v.timerTarget; val tl = v.timerLabel
                if (tt != null && tl != null) {
                    // Chronometer counts against elapsedRealtime, so the wall-clock target becomes
                    // a remaining duration that is added to the current elapsed time. For a target
                    // 10 minutes ahead, ms is 600000. A target already in the past is clamped to
                    // 0, so the timer shows zero instead of a negative value.
                    val ms = Duration.between(LocalDateTime.now(), tt)
                        .toMillis().coerceAtLeast(0)
                    rv.setViewVisibility(R.id.w_timer_row, View.VISIBLE)
                    rv.setTextViewText(R.id.w_timer_label, tl)
                    rv.setChronometer(R.id.w_timer,
                        SystemClock.elapsedRealtime() + ms, null, true)
                    rv.setChronometerCountDown(R.id.w_timer, true)
                } else rv.setViewVisibility(R.id.w_timer_row, View.GONE)

                if (v.nextLine != null) { rv.setViewVisibility(R.id.w_next, View.VISIBLE)
                    rv.setTextViewText(R.id.w_next, v.nextLine) }
                else rv.setViewVisibility(R.id.w_next, View.GONE)
            }

            // ── Блок подготовки / «взять в школу» ─────────────────────────────────
            if (v.prep.isNotEmpty()) {
                rv.setViewVisibility(R.id.w_prep, View.VISIBLE)
                rv.setTextViewText(R.id.w_prep_title, "ПОДГОТОВИТЬ  ›")
                rv.setTextViewText(R.id.w_prep_text, prepText(v.prep))
                // Falls back to today when prepDate is null; LocalDate.toString gives the ISO form
                // yyyy-MM-dd used in the link.
                val day = (v.prepDate ?: LocalDate.now()).toString()
                // Request code 1 differs from the 0 used by the root tap below.
                val prep = PendingIntent.getActivity(ctx, 1,
                    Intent(Intent.ACTION_VIEW, Uri.parse("${UCHEBA}#/day/$day"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                rv.setOnClickPendingIntent(R.id.w_prep, prep)
            } else rv.setViewVisibility(R.id.w_prep, View.GONE)

            if (v.bringText != null) {
                rv.setViewVisibility(R.id.w_bring, View.VISIBLE)
                rv.setTextViewText(R.id.w_bring_title, v.bringTitle ?: "ВЗЯТЬ В ШКОЛУ")
                rv.setTextViewText(R.id.w_bring_text, v.bringText)
            } else rv.setViewVisibility(R.id.w_bring, View.GONE)

            // ── Список расписания ─────────────────────────────────────────────────
            rv.removeAllViews(R.id.w_list)
            val day = v.listDay
            if (day != null && day.lessons.isNotEmpty()) {
                rv.setViewVisibility(R.id.w_list_label, View.VISIBLE)
                rv.setTextViewText(R.id.w_list_label,
                    v.listLabel ?: "УРОКИ")
                val now = LocalDateTime.now()
                // Past lessons are dimmed only when the listed day is today. At 10:05, nowMin is
                // 605, so a lesson with endMin 600 counts as past.
                val showPast = day.date == now.toLocalDate()
                val nowMin = now.hour * 60 + now.minute
                // Shows at most 11 rows; any further lessons are not shown.
                for (l in day.lessons.take(11)) {
                    val row = RemoteViews(ctx.packageName, R.layout.widget_row)
                    // Item is a data class, so this is structural equality: any lesson with the
                    // same fields as v.current is highlighted.
                    val cur = l == v.current
                    val past = showPast && l.endMin <= nowMin
                    // Current wins over past, so a lesson that is both current and ended is still
                    // violet.
                    val numC = when { cur -> VIOLET; past -> MUTE; else -> SOFT }
                    val txtC = when { cur -> VIOLET; past -> MUTE; else -> INK }
                    row.setTextViewText(R.id.r_num, l.num)
                    row.setTextViewText(R.id.r_time, l.startText)
                    row.setTextViewText(R.id.r_subj, l.subject)
                    val rn = Merge.splitRoom(l.room).first
                    // A name longer than 12 characters becomes its first 11 plus "…", which keeps
                    // it at 12; a name of exactly 12 is kept whole.
                    row.setTextViewText(R.id.r_room, if (rn.length > 12) rn.take(11) + "…" else rn)
                    row.setTextColor(R.id.r_num, numC)
                    row.setTextColor(R.id.r_time, numC)
                    row.setTextColor(R.id.r_subj, txtC)
                    row.setTextColor(R.id.r_room, if (cur) BLUE else numC)
                    // Only the current row gets a background; the other rows keep the one from the
                    // row layout.
                    if (cur) row.setInt(R.id.r_row, "setBackgroundResource", R.drawable.row_current)
                    rv.addView(R.id.w_list, row)
                }
            } else rv.setViewVisibility(R.id.w_list_label, View.GONE)

            // ── Подвал + тап открывает приложение ─────────────────────────────────
            rv.setTextViewText(R.id.w_footer, v.footer)
            rv.setTextColor(R.id.w_footer, if (v.footerWarn) WARN else MUTE)
            val open = PendingIntent.getActivity(ctx, 0,
                Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            rv.setOnClickPendingIntent(R.id.w_root, open)

            // Every instance receives the same views, so all placed widgets look identical.
            for (id in ids) mgr.updateAppWidget(id, rv)
        }

        /**
         * Lists at most 3 items, one per line, as a bold INK "subject: " followed by the task in
         * SOFT. A null task counts as empty, and a task over 90 characters is cut to 89, trimmed
         * and given "…". Extra items become a muted count, so 5 items give 3 lines plus "и ещё 2".
         */
        private fun prepText(prep: List<Item>): CharSequence {
            val sb = SpannableStringBuilder()
            for ((i, l) in prep.take(3).withIndex()) {
                if (i > 0) sb.append("\n")
                val s = sb.length; sb.append(l.subject).append(": ")
                // Exclusive-exclusive spans keep text appended later from inheriting this style.
                sb.setSpan(StyleSpan(Typeface.BOLD), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(ForegroundColorSpan(INK), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                val t = (l.task ?: "").let { if (it.length > 90) it.take(89).trimEnd() + "…" else it }
                val ts = sb.length; sb.append(t)
                sb.setSpan(ForegroundColorSpan(SOFT), ts, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (prep.size > 3) {
                val s = sb.length; sb.append("\nи ещё ").append((prep.size - 3).toString())
                sb.setSpan(ForegroundColorSpan(MUTE), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return sb
        }
    }
}
