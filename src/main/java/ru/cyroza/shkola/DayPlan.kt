/*
 * Holds one day's schedule entries and derives its lessons and day-off flag.
 */
package ru.cyroza.shkola

import java.time.LocalDate

data class DayPlan(
    val date: LocalDate,
    val parity: String?,
    val items: List<Item>
) {
    /** Только уроки (kind == "lesson"). */
    val lessons: List<Item> get() = items.filter { it.kind == "lesson" }
    val dayOff: Boolean get() = lessons.isEmpty()
}
