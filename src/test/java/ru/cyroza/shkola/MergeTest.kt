/*
 * Plain JUnit tests of Merge, the code that turns site JSON into dates, time ranges, DayPlans,
 * rooms and marks. day() wraps one diary day and one schedule day, builds the merge against a
 * fixed date and returns the single plan produced.
 */
package ru.cyroza.shkola

import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MergeTest {
    /**
     * 14.12.2026 is a Monday; it is the reference date for yearless dates.
     */
    private val today = LocalDate.of(2026, 12, 14)

    /**
     * The schedule's dow carries spaces around it, and parity is "odd".
     */
    private fun day(head: String, lessons: String, events: String = "[]", dow: String = "Понедельник") = Merge.build(listOf(
        JSONObject("""{"days":[{"head":"$head","lessons":$lessons}]}""") to
            JSONObject("""{"parity":"odd","sdays":[{"dow":" $dow ","events":$events}]}""")), today).values.single()

    @Test fun datesShiftTheYearAcrossNewYear() {
        // From 14.12.2026, 11.01 resolves to the next January.
        assertEquals(LocalDate.of(2027, 1, 11), Merge.parseDate("Понедельник, 11.01", today))
        assertEquals(LocalDate.of(2026, 1, 5), Merge.parseDate("Понедельник, 05.01", LocalDate.of(2026, 1, 2)))
        // From 02.01.2026, 29.12 resolves back to the previous December.
        assertEquals(LocalDate.of(2025, 12, 29), Merge.parseDate("Понедельник, 29.12", LocalDate.of(2026, 1, 2)))
        assertNull(Merge.parseDate("Понедельник", today))
        // A head without a date or with an impossible date gives null.
        assertNull(Merge.parseDate("31.02", today))
    }

    @Test fun timesNeedAnEndAfterTheStart() {
        // Times are minutes since midnight: 8:30 is 510 and 9:15 is 555. En dash and hyphen with
        // spaces both parse.
        assertEquals(510 to 555, Merge.time("08:30–09:15"))
        assertEquals(510 to 555, Merge.time("8:30 - 9:15"))
        // A range whose end is not after its start is rejected.
        assertNull(Merge.time("09:15–08:30"))
        assertNull(Merge.time("весь день"))
    }

    @Test fun lessonsExtrasBreaksAndNumbering() {
        val d = day("Понедельник, 14.12", """[
            {"num":"1.","time":"08:30–09:15","subject":"Математика"},
            {"num":"","time":"13:10–13:55","subject":"Кружок"},
            {"num":"3)","time":"10:25–11:10","subject":"Физика"},
            {"num":"","time":"14:30–15:15","subject":"Внеурочная деятельность: шахматы"},
            {"num":"2.","time":"09:25–10:10","subject":"Бог знает что"}]""", """[
            {"time":"08:30–09:15","title":"Математика","room":"каб. 214","teacher":"Иванова","lesson":true},
            {"time":"09:15–09:25","title":"Перемена"},{"time":"12:00–12:30","title":"Обед"},
            {"time":"09:25–10:10","title":"Внеурочное","lesson":false}]""")
        // Numbered lessons are sorted by start, with "." and ")" stripped from numbers and the
        // schedule's break placed between them. Unnumbered diary rows come last as extra. Обед and
        // the event with lesson false do not appear.
        assertEquals(listOf("lesson:1:Математика", "break::Перемена", "lesson:2:Бог знает что", "lesson:3:Физика",
            "extra::Кружок", "extra::Внеурочная деятельность: шахматы"), d.items.map { "${it.kind}:${it.num}:${it.subject}" })
        // Room and teacher come from the schedule event at the same time.
        assertEquals("каб. 214" to "Иванова", d.items[0].room to d.items[0].teacher)
        assertEquals("odd", d.parity)
    }

    @Test fun scheduleFillsADayTheDiaryLeftEmptyUnlessItIsADayOff() {
        val events = """[{"time":"08:30–09:15","title":"Химия","room":"301","lesson":true},
            {"time":"09:25–10:10","title":"Внеурочная деятельность","lesson":true}]"""
        val d = day("Понедельник, 14.12", "[]", events)
        // An empty diary day is filled from the schedule, and the «Внеурочная деятельность» event
        // becomes an extra.
        assertEquals(listOf("lesson:1:Химия", "extra::Внеурочная деятельность"), d.items.map { "${it.kind}:${it.num}:${it.subject}" })
        // A head mentioning каникулы makes a day off.
        assertEquals(true, day("Понедельник, 14.12 — каникулы", "[]", events).dayOff)
        // A schedule dow that differs from the date's weekday also makes a day off.
        assertEquals(true, day("Понедельник, 14.12", "[]", events, dow = "Вторник").dayOff)
    }

    @Test fun tasksDropFileNamesLabelsAndEmptyOnes() {
        val d = day("Понедельник, 14.12", """[{"num":"1","time":"08:30–09:15","subject":"Математика",
            "tasks":["  № 245,\n 247.  Файлы: lesson 1.pdf, map.png ", "Без задания", "№ 245, 247", "Материалы с урока", "Принести циркуль"],
            "files":[{"name":"lesson 1.pdf","url":"u1"},{"name":"map.png","url":"u2"},{"name":" ","url":"u3"}]}]""")
        // Whitespace is collapsed, the «Файлы:» tail and the trailing dot are removed, and the
        // duplicate and the placeholder entries are dropped. What remains is joined with " · ".
        assertEquals("№ 245, 247 · Принести циркуль", d.items[0].task)
        // A file whose name is blank is dropped.
        assertEquals(listOf("lesson 1.pdf", "map.png"), d.items[0].files.map { it.name })
        // A lone «нет» leaves no task at all.
        assertNull(day("Понедельник, 14.12", """[{"num":"1","time":"08:30–09:15","subject":"М","tasks":["нет"]}]""").items[0].task)
    }

    @Test fun roomsSplitIntoNumberAndKind() {
        // The number comes first and the lowercased kind without its dot second.
        assertEquals("214" to "каб", Merge.splitRoom("каб.  214"))
        assertEquals("3" to "мастерская", Merge.splitRoom("Мастерская, 3"))
        assertEquals("12а" to "", Merge.splitRoom("12а"))
        assertEquals("Спортзал" to "", Merge.splitRoom(" Спортзал "))
        // A null room gives two empty strings.
        assertEquals("" to "", Merge.splitRoom(null))
    }

    @Test fun marksWithoutValueOrIdAreDropped() {
        val marks = Merge.parseMarks(JSONObject("""{"marks":[
            {"id":"a","subject":"Физика","date":"2026-12-01","weight":"1,5","value":" 5 "},
            {"id":"b","subject":"Физика","date":"2026-12-02","value":"зач"},
            {"id":"","subject":"Физика","date":"2026-12-03","value":"4"},
            {"id":"c","subject":"Физика","date":"2026-12-04","value":""}]}"""))
        // "1,5" with a comma reads as 1.5, a missing weight becomes 1.0 and the value is trimmed.
        // Entries with an empty id or value are dropped.
        assertEquals(listOf(Mark("a", "Физика", "2026-12-01", 1.5, "5"), Mark("b", "Физика", "2026-12-02", 1.0, "зач")), marks)
        // Only a digit value has a numeric form.
        assertEquals(listOf(5, null), marks.map { it.numeric })
    }
}
