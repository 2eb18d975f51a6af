package ru.cyroza.shkola

import android.content.Context
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * The time must parse; a bad string throws here.
 */
fun lesson(num: String, subject: String, time: String, room: String? = null, task: String? = null, kind: String = "lesson") =
    Merge.time(time)!!.let { (start, end) -> Item(kind, num, subject, room, null, task, emptyList(), start, end) }

/** A day with Математика 8:30, a break, Физкультура 9:25 (no room). */
fun schoolDay(date: LocalDate) = DayPlan(date, "even", listOf(
    lesson("1", "Математика", "8:30-9:15", "214", "№ 5. Принести циркуль"),
    lesson("", "Перемена", "9:15-9:25", kind = "break"),
    lesson("2", "Физкультура", "9:25-10:10")))

/**
 * Plans are sorted by date; a date given twice keeps the last day.
 */
fun saveStore(ctx: Context, vararg days: DayPlan, problem: String? = null) =
    Store(updated = 1, problem = problem, plans = days.associateBy { it.date }.toSortedMap()).save(ctx)

/** Runs [block] off the main thread, as the worker does, letting the main looper run meanwhile. */
fun <T> Phone.await(block: suspend () -> T): T {
    // Runs on IO, so block never waits on the main looper while pump drives it.
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    pump { job.isCompleted }
    // getCompleted is only called after pump saw completion. A failed block rethrows here.
    @Suppress("OPT_IN_USAGE") return job.getCompleted()
}
