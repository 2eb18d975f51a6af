/*
 * Builds one screen state from the Store, the saved presence mark and the current time. compute
 * chooses one of three branches by minute of day: before the first lesson, during lessons or a
 * break, or after lessons, where it looks ahead to st.nextSchoolDay. Each branch fills the pill,
 * hero, timer, list and bring fields, and a fresh presence mark can then replace the pill. The
 * footer comes from st.problem, week parity and the last update time. prep is finally cut to
 * lessons that have a task.
 */
package ru.cyroza.shkola

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * Собирает состояние для отображения: плашку, главный урок, таймер,
 * список дня и то, что взять с собой.
 */
object Status {

    /**
     * compute sets pillKind only to "idle", "live" or "warn". timerTarget is an absolute moment,
     * and timerLabel is the prefix shown before the countdown.
     */
    data class View(
        val dow: String,
        val date: String,
        val pill: String,
        val pillKind: String,
        val heroLabel: String?,
        val hero: Item?,
        val timerLabel: String?,
        val timerTarget: LocalDateTime?,
        val nextLine: String?,
        val listDay: DayPlan?,
        val listLabel: String?,
        val current: Item?,
        val bringTitle: String?,
        val bringText: String?,
        val footer: String,
        val footerWarn: Boolean,
        val prep: List<Item> = emptyList(),
        val prepDate: LocalDate? = null,
    )

    /**
     * now can be passed in to get the state for a fixed moment. All comparisons use minutes since
     * midnight, so 9:05 becomes 545.
     */
    fun compute(ctx: Context, st: Store, now: LocalDateTime = LocalDateTime.now()): View {
        val date = now.toLocalDate()
        val nowMin = now.hour * 60 + now.minute

        var today = st.plan(date)
        val lessons = today?.lessons ?: emptyList()
        val pres = Prefs.presence(ctx)
        // Отметка присутствия считается свежей 45 минут.
        val presFresh = Presence.allowed(ctx) && System.currentTimeMillis() - pres.checkedAt < 45 * 60_000L

        var pillKind = "idle"
        var pill: String
        var heroLabel: String? = null; var hero: Item? = null
        var timerLabel: String? = null; var timerTarget: LocalDateTime? = null
        var nextLine: String? = null
        var current: Item? = null
        var bringTitle: String? = null; var bringText: String? = null
        var prep: List<Item> = emptyList()
        /**
         * This stays today's date unless the after-lessons branch finds a next school day.
         */
        var prepDate: LocalDate? = date
        var listDay = today
        var listLabel: String? = "СЕГОДНЯ"

        /**
         * This branch runs only while the time is before the last lesson's end. If the last lesson
         * ends at 14:40 (880), then at exactly 880 the else branch runs.
         */
        if (lessons.isNotEmpty() && nowMin < lessons.last().endMin) {
            val first = lessons.first()
            if (nowMin >= first.startMin) {
                pillKind = "live"
                // Lesson intervals are half-open. If a lesson ends at 585 and the next starts at
                // 595, then at 585 current is null and the break branch runs.
                current = lessons.firstOrNull { it.startMin <= nowMin && nowMin < it.endMin }
                val next = lessons.firstOrNull { it.startMin > nowMin }
                prep = lessons.filter { it.startMin > nowMin }
                if (current != null) {
                    pill = "в школе · ${current.num} урок"
                    heroLabel = "СЕЙЧАС · ДО ${current.endText}"; hero = current
                    // The target is rebuilt from minutes, so an endMin of 585 gives 9:45 on the
                    // same date.
                    timerLabel = "ещё "; timerTarget = date.atTime(current.endMin / 60, current.endMin % 60)
                    nextLine = if (next != null)
                        "Дальше в ${next.startText}: ${next.subject} · каб. ${Merge.splitRoom(next.room).first}"
                    else "Это последний урок на сегодня"
                } else {
                    // today cannot be null here because lessons came from it. The break is looked
                    // up among all items of kind "break". If none covers now, the label falls back
                    // to "ПЕРЕМЕНА".
                    val brk = today!!.items.firstOrNull { it.kind == "break" && it.startMin <= nowMin && nowMin < it.endMin }
                    val what = brk?.subject?.takeIf { it.isNotBlank() }?.uppercase(RU) ?: "ПЕРЕМЕНА"
                    pill = "в школе · перемена"
                    heroLabel = if (next != null) "$what · ДАЛЬШЕ" else what
                    hero = next
                    if (next != null) {
                        timerLabel = "через "; timerTarget = date.atTime(next.startMin / 60, next.startMin % 60)
                    }
                }
                // Свежая отметка «снаружи» перекрывает расписание.
                if (presFresh && !pres.inside) { pill = "вне школы"; pillKind = "warn" }
            } else {
                pillKind = "idle"
                // span turns the remaining minutes into text. For example, 75 gives "1 ч 15 мин".
                pill = "до уроков ${span(first.startMin - nowMin)}"
                // Свежая отметка «внутри» до начала уроков.
                if (presFresh && pres.inside) { pill = "в школе"; pillKind = "live" }
                heroLabel = "ПЕРВЫЙ УРОК · ${first.startText}"; hero = first
                timerLabel = "через "; timerTarget = date.atTime(first.startMin / 60, first.startMin % 60)
                // bringTitle is set even when there is nothing to bring. In that case bringText is
                // null.
                val (t, x) = bring(today!!); bringTitle = "ВЗЯТЬ В ШКОЛУ"; bringText = if (t) x else null
                prep = lessons
            }
        } else {
            pillKind = "idle"
            // If no next school day is found, listDay becomes null and listLabel is cleared below.
            val shown = st.nextSchoolDay(date)
            listDay = shown
            pill = when {
                // The branches are checked in order. The "left school" text is used only when
                // today had lessons and leftAt falls on today.
                lessons.isNotEmpty() && Presence.isToday(pres.leftAt) -> "вышел из школы в ${clock(pres.leftAt)}"
                lessons.isNotEmpty()   -> "уроки закончились"
                // "нет данных" means the Store holds no plans at all. Otherwise a day without
                // lessons shows as "выходной".
                st.plans.isEmpty()     -> "нет данных"
                else                   -> "выходной"
            }
            // Уроки кончились, а свежая отметка всё ещё «внутри».
            if (lessons.isNotEmpty() && presFresh && pres.inside) { pill = "ещё в школе"; pillKind = "live" }
            if (shown != null) {
                val sl = shown.lessons
                // Tomorrow gets "ЗАВТРА". Any later day gets the Russian weekday name and date,
                // upper-cased.
                val when_ = if (shown.date == date.plusDays(1)) "ЗАВТРА"
                            else shown.date.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", RU)).uppercase(RU)
                // sl.first() needs the shown day to have at least one lesson.
                heroLabel = "$when_ · ПЕРВЫЙ УРОК В ${sl.first().startText}"; hero = sl.first()
                listLabel = when_
                val (t, x) = bring(shown)
                bringTitle = if (shown.date == date.plusDays(1)) "ВЗЯТЬ ЗАВТРА"
                             else "ВЗЯТЬ В ${shown.date.dayOfWeek.getDisplayName(TextStyle.FULL, RU).uppercase(RU)}"
                bringText = if (t) x else null
                prep = sl
                prepDate = shown.date
            } else listLabel = null
        }

        val problem = st.problem
        /**
         * Only the login and captcha problems set warn. Any other value, including "net", builds
         * the normal footer.
         */
        val (footer, warn) = when (problem) {
            "login" -> "Нужен вход в дневник — открой приложение" to true
            "captcha" -> "Сайт спрашивает «не робот?» — открой приложение" to true
            else -> {
                // today is repointed to the listed day, so the parity shown in the footer matches
                // the day in the list. After lessons, that is the next school day.
                if (listDay != null) today = listDay
                val dp = today?.parity
                val par = if (dp == "odd") " · нечётная неделя" else if (dp == "even") " · чётная неделя" else ""
                // An updated value of 0 is treated as "never updated".
                val upd = if (st.updated == 0L) "ещё не обновлялось" else "обновлено ${clockDay(st.updated, date)}"
                (upd + par + if (problem == "net") " · нет связи с сайтом" else "") to false
            }
        }

        val dow = date.dayOfWeek.getDisplayName(TextStyle.FULL, RU).uppercase(RU)
        val d = date.format(DateTimeFormatter.ofPattern("d MMMM", RU))

        // В подготовку идут только уроки с заданием.
        prep = prep.filter { !it.task.isNullOrBlank() }

        return View(dow, d, pill, pillKind, heroLabel, hero, timerLabel, timerTarget, nextLine,
            listDay, listLabel, current, bringTitle, bringText, footer, warn, prep, prepDate)
    }

    /** Собирает, что взять с собой на этот день: учебники, форму и просьбы из заданий. */
    fun bring(day: DayPlan): Pair<Boolean, String> {
        // Duplicate subjects are dropped. SKIP is compared against the lower-cased name, and
        // consultation subjects are dropped by a case-insensitive prefix.
        val subj = day.lessons.map { it.subject }.distinct()
            .filter { it.lowercase() !in SKIP && !it.startsWith("Консультац", true) }
        // Physical education subjects add no textbooks. Instead they add a single sports-uniform
        // line.
        val books = subj.filter { !it.startsWith("Физкультур", true) }
        val out = mutableListOf<String>()
        if (books.isNotEmpty()) out += "Учебники и тетради: ${books.joinToString(", ")}"
        if (subj.any { it.startsWith("Физкультур", true) }) out += "Спортивная форма"
        // Из каждого задания берём первую фразу, где просят что-то принести.
        for (l in day.lessons) {
            val task = l.task ?: continue
            // A task is split at . ! ; and ·. Only the first fragment that matches BRING_RX is
            // kept for each lesson. For example, "Прочитать §5. Принести атлас" gives "Не забудь
            // (…): принести атлас".
            task.split(Regex("[.!;·]")).map { it.trim() }
                .filter { it.isNotEmpty() && BRING_RX.containsMatchIn(it) }
                .take(1).forEach { out += "Не забудь (${l.subject}): ${it.replaceFirstChar { c -> c.lowercase() }}" }
        }
        // The flag is true when at least one line was produced. The lines are joined with newlines
        // and make an empty string when there are none.
        return out.isNotEmpty() to out.joinToString("\n")
    }

    /** Признаки того, что задание просит что-то принести. */
    private val BRING_RX = Regex("принес|принос|с собой|распечат|учебник|тетрад|форм[ау]|калькулятор|линейк|циркул", RegexOption.IGNORE_CASE)

    /**
     * These entries are lower-case because the check compares them with subject.lowercase().
     */
    private val SKIP = setOf("разговоры о важном", "время класса", "академическая самоподготовка")

    /**
     * Minutes are zero-padded once the value reaches an hour. For example, 125 gives "2 ч 05 мин",
     * while 45 gives "45 мин".
     */
    fun span(min: Int) = if (min < 60) "$min мин" else "${min / 60} ч ${"%02d".format(min % 60)} мин"
    /**
     * This locale is used for weekday and month names and for upper-casing them.
     */
    val RU = Locale("ru", "RU")

    /** Время в формате ч:мм. */
    fun clock(ms: Long): String = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
        .toLocalTime().format(DateTimeFormatter.ofPattern("H:mm"))
    /**
     * The timestamp is read in the device's default zone. If it is today, only the time is shown;
     * otherwise the day and abbreviated month are added.
     */
    private fun clockDay(ms: Long, today: LocalDate): String {
        val z = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
        return if (z.toLocalDate() == today) z.format(DateTimeFormatter.ofPattern("H:mm"))
               else z.format(DateTimeFormatter.ofPattern("d MMM H:mm", RU))
    }
}
