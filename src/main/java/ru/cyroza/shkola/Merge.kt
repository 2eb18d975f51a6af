/*
 * Merges a diary JSON, which holds dated days with lessons, homework and files, with a weekly
 * schedule JSON, which holds weekday events with rooms, teachers and breaks, into a date-keyed map
 * of DayPlan. build resolves each diary day heading to a date with parseDate and passes it to
 * buildDay. buildDay pairs diary lessons with schedule events that have the same minute span,
 * taken from time. If the diary has no regular lessons, it uses the schedule's lessons instead. It
 * then adds breaks that overlap the lesson span, sorts the items and numbers them. splitRoom and
 * parseMarks are standalone helpers for room strings and grade lists.
 */
package ru.cyroza.shkola

import java.time.DayOfWeek
import java.time.LocalDate

import org.json.JSONObject

object Merge {
    private val RU_DAYS = mapOf(
        DayOfWeek.MONDAY to "Понедельник",
        DayOfWeek.TUESDAY to "Вторник",
        DayOfWeek.WEDNESDAY to "Среда",
        DayOfWeek.THURSDAY to "Четверг",
        DayOfWeek.FRIDAY to "Пятница",
        DayOfWeek.SATURDAY to "Суббота",
        DayOfWeek.SUNDAY to "Воскресенье",
    )

    /** Внеурочные занятия в дневнике и расписании начинаются так. */
    private const val EXTRA = "Внеурочн"

    private val DATE_RX = Regex("(\\d{1,2})\\.(\\d{1,2})")
    private val TIME_RX = Regex("(\\d{1,2}):(\\d{2})\\s*[-–—]\\s*(\\d{1,2}):(\\d{2})")
    private val NO_TASK = Regex(
        "^(без\\s+(домашнего\\s+)?задани[яей]|без\\s+дз|без\\s+домашки|no\\s+homework\\.?|нет|—|-)$",
        RegexOption.IGNORE_CASE
    )

    /** Пары (дневник, расписание) → план по датам; дни без распознанной даты пропускаются. */
    fun build(pairs: List<Pair<JSONObject, JSONObject?>>, today: LocalDate): Map<LocalDate, DayPlan> {
        // Insertion order follows the diary; if a later pair yields the same date, its plan
        // replaces the earlier one but keeps the first position.
        val out = LinkedHashMap<LocalDate, DayPlan>()
        for ((dJson, sJson) in pairs) {
            for (dd in objects(dJson.optJSONArray("days"))) {
                val date = parseDate(dd.optString("head"), today) ?: continue
                out[date] = buildDay(dd, date, sJson)
            }
        }
        return out
    }

    private fun buildDay(dd: JSONObject, date: LocalDate, sJson: JSONObject?): DayPlan {
        // The schedule day is found by matching its "dow" text, case-insensitively, to the Russian
        // weekday name. With no match or no schedule, evs is empty and lessons get no room or
        // teacher.
        val sday = objects(sJson?.optJSONArray("sdays"))
            .firstOrNull { it.optString("dow").trim().equals(RU_DAYS[date.dayOfWeek], true) }
        val evs = objects(sday?.optJSONArray("events"))
        // Marks events already attached, so two diary lessons in the same slot cannot both take
        // one event.
        val consumed = HashSet<JSONObject>()
        val items = ArrayList<Item>()

        for (lj in objects(dd.optJSONArray("lessons"))) {
            val (s, e) = time(lj.optString("time")) ?: continue
            val name = lj.optString("subject").trim()
            // Candidates must be schedule lessons with exactly the same start and end minutes. The
            // highest similar score wins, and on a tie maxByOrNull keeps the first one.
            val ev = evs
                .filter { it.optBoolean("lesson") && it !in consumed && time(it.optString("time")) == s to e }
                .maxByOrNull { similar(it.optString("title"), name) }
                ?.also { consumed += it }
            // Strips trailing dots and brackets, so "3." or "3)" becomes "3".
            val rawNum = lj.optString("num").trim().trimEnd(*".)".toCharArray())
            // Extra items do not count as lessons for the fallback, the break window or the
            // numbering.
            val extra = rawNum.isBlank() || name.startsWith(EXTRA, true)
            val fl = objects(lj.optJSONArray("files"))
                .map { FileRef(it.optString("name").trim(), it.optString("url")) }
                .filter { it.name.isNotBlank() }
            items += Item(
                if (extra) "extra" else "lesson", rawNum, name,
                ev?.optString("room")?.trim()?.ifBlank { null },
                ev?.optString("teacher")?.trim()?.ifBlank { null },
                cleanTask(strings(lj.optJSONArray("tasks")), fl.map { it.name }),
                fl, s, e
            )
        }

        // A heading containing any of these stems keeps the schedule fallback from filling the
        // day.
        val markedOff = Regex("выходн|каникул|праздн", RegexOption.IGNORE_CASE).containsMatchIn(dd.optString("head"))

        // В дневнике нет обычных уроков, а день не помечен выходным — берём уроки из расписания.
        if (items.none { it.kind == "lesson" } && !markedOff) {
            // Fallback items have an empty number, no task and no files, so the numbering pass
            // below assigns them a number.
            evs.filter { it.optBoolean("lesson") }.forEach {
                val (s, e) = time(it.optString("time")) ?: return@forEach
                val nm = it.optString("title").trim()
                items += Item(
                    if (nm.startsWith(EXTRA, true)) "extra" else "lesson", "", nm,
                    it.optString("room").trim().ifBlank { null },
                    it.optString("teacher").trim().ifBlank { null },
                    null, emptyList(), s, e
                )
            }
        }

        // Breaks are added only when at least one regular lesson exists, and only within that
        // lessons' overall span.
        val lo = items.filter { it.kind == "lesson" }.takeIf { it.isNotEmpty() }
        if (lo != null) {
            val from = lo.minOf { it.startMin }; val to = lo.maxOf { it.endMin }
            evs.filter { !it.optBoolean("lesson") }.forEach {
                val nm = it.optString("title").trim()
                if (nm.startsWith(EXTRA, true)) return@forEach
                val (s, e) = time(it.optString("time")) ?: return@forEach
                // This is an overlap test. With lessons from 510 to 800, a break from 640 to 660
                // is kept, while one ending exactly at 510 is dropped.
                if (e > from && s < to) items += Item("break", "", nm, null, null, null, emptyList(), s, e)
            }
        }

        // The sort is stable, so a break starting at the same minute as a lesson goes after it.
        items.sortWith(compareBy<Item> { it.startMin }.thenBy { if (it.kind == "break") 1 else 0 })
        var seq = 0
        // seq counts lessons in time order, and blank numbers take their position. Lessons that
        // already have a number keep it but still advance seq.
        val finalItems = items.map {
            if (it.kind == "lesson") { seq++; if (it.num.isBlank()) it.copy(num = seq.toString()) else it } else it
        }
        return DayPlan(date, sJson?.optString("parity")?.ifBlank { null }, finalItems)
    }

    /** Заголовок дня → LocalDate; если месяц отстоит от текущего больше чем на полгода, год сдвигается. */
    fun parseDate(head: String, today: LocalDate): LocalDate? {
        // Only the first d.m match is used. With today in January, month 12 gives 12 - 1 = 11 > 6,
        // so the previous year is used. An impossible date such as 31.02 yields null.
        val mt = DATE_RX.find(head) ?: return null
        val d = mt.groupValues[1].toInt(); val mo = mt.groupValues[2].toInt()
        var y = today.year
        if (mo - today.monthValue > 6) y-- else if (today.monthValue - mo > 6) y++
        return runCatching { LocalDate.of(y, mo, d) }.getOrNull()
    }

    /**
     * Returns minutes since midnight: "8:30 – 9:15" gives 510 to 555. A span whose end is not
     * after its start, such as one past midnight, gives null.
     */
    fun time(s: String): Pair<Int, Int>? {
        val m = TIME_RX.find(s) ?: return null
        val st = m.groupValues[1].toInt() * 60 + m.groupValues[2].toInt()
        val en = m.groupValues[3].toInt() * 60 + m.groupValues[4].toInt()
        return if (en <= st) null else st to en
    }

    /**
     * Scores 2 when either title is a prefix of the other, 1 when the first words match, and 0
     * otherwise or when either is empty.
     */
    private fun similar(title: String, subject: String): Int {
        val x = title.lowercase().trim(); val y = subject.lowercase().trim()
        if (x.isEmpty() || y.isEmpty()) return 0
        if (x.startsWith(y) || y.startsWith(x)) return 2
        return if (x.substringBefore(' ') == y.substringBefore(' ')) 1 else 0
    }

    /**
     * For each entry, it collapses whitespace, removes file names and attachment labels, and
     * merges leftover separators. It then drops empty entries, no-homework phrases, "материалы с
     * урока" lines and duplicates. The rest are joined with " · ", or null if none remain.
     */
    private fun cleanTask(raw: List<String>, files: List<String>): String? {
        val out = ArrayList<String>()
        for (r in raw) {
            var t = r.replace(Regex("\\s+"), " ").trim()
            // Longer names are removed first, so a name contained in a longer one does not leave
            // fragments.
            for (n in files.sortedByDescending { it.length }) if (n.isNotBlank()) t = t.replace(n.trim(), " ")
            t = t.replace(Regex("(прикреплённые\\s+|прикрепленные\\s+)?(файл[ыа]?|вложени[яе])\\s*:", RegexOption.IGNORE_CASE), " ")
                .replace(Regex("(\\s*[,;]\\s*){2,}|\\s{2,}"), " ").trim(*" ,;:.".toCharArray())
            if (t.isEmpty() || NO_TASK.matches(t.trim(*" .".toCharArray()))) continue
            if (t.startsWith("материалы с урока", true)) continue
            if (t in out) continue
            out += t
        }
        return out.joinToString(" · ").ifEmpty { null }
    }

    /** Разбить строку кабинета на пару частей; вторая часть в нижнем регистре. */
    fun splitRoom(room: String?): Pair<String, String> {
        if (room.isNullOrBlank()) return "" to ""
        val s = room.replace(Regex("\\s+"), " ").trim()
        // "Кабинет № 12а" gives "12а" and "кабинет". Without a trailing number, the whole string
        // comes first and the second part is empty.
        val mt = Regex("^(.*?)\\s*(\\d+[А-Яа-яA-Za-z]?)$").find(s) ?: return s to ""
        return mt.groupValues[2] to mt.groupValues[1].trim().trimEnd(*" ,.:;-–—№".toCharArray()).trim().lowercase()
    }

    /** Оценки из JSON; записи без значения или id отбрасываются. */
    fun parseMarks(grades: JSONObject?): List<Mark> =
        objects(grades?.optJSONArray("marks")).map {
            // A comma decimal weight such as "1,5" becomes 1.5, and a missing or unparsable weight
            // becomes 1.0.
            Mark(
                id = it.optString("id"),
                subject = it.optString("subject"),
                date = it.optString("date"),
                weight = it.optString("weight").replace(',', '.').toDoubleOrNull() ?: 1.0,
                value = it.optString("value").trim()
            )
        }.filter { it.value.isNotBlank() && it.id.isNotBlank() }
}
