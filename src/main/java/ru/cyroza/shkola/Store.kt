/*
 * Store keeps the app's cached state (plans by date, marks, known mark ids, sync status) in one
 * JSON file in filesDir. save serializes every field and swaps the file in through a temporary
 * copy, while load rebuilds a Store from it. Both run under one shared lock, so in-process reads
 * and writes never interleave.
 */
package ru.cyroza.shkola

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.LocalDate

// Кэш на диске: один JSON-файл, читается/пишется целиком.

class Store(
    var updated: Long = 0,
    var problem: String? = null,   // login | captcha | net
    var sid: String = "u.1914",
    var plans: Map<LocalDate, DayPlan> = sortedMapOf(),
    var marks: List<Mark> = emptyList(),
    var knownMarks: MutableSet<String> = mutableSetOf(),
    var loginNotifiedAt: Long = 0,
) {
    fun plan(date: LocalDate): DayPlan? = plans[date]

    /**
     * Only days strictly after the given date that are not days off count, and the earliest wins.
     * The result is null when no such day is cached.
     */
    fun nextSchoolDay(after: LocalDate): DayPlan? =
        plans.values.filter { it.date > after && !it.dayOff }.minByOrNull { it.date }

    fun save(ctx: Context) {
        val o = JSONObject().apply {
            put("updated", updated)
            // A null problem is written as an empty string. load turns a blank value back into
            // null.
            put("problem", problem ?: "")
            put("sid", sid)
            put("loginNotifiedAt", loginNotifiedAt)
            put("plans", JSONArray().apply { plans.values.forEach { put(Json.day(it)) } })
            put("marks", JSONArray().apply { marks.forEach { put(Json.mark(it)) } })
            put("known", JSONArray(knownMarks.toList()))
        }
        synchronized(LOCK) {
            val f = file(ctx)
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(o.toString())
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }  // пишем во временный файл и подменяем, чтобы не оставить полузаписанный
        }
    }

    companion object {
        private val LOCK = Any()
        private fun file(ctx: Context) = File(ctx.filesDir, "data.json")

        fun load(ctx: Context): Store = synchronized(LOCK) {
            val f = file(ctx)
            if (!f.exists()) return Store()
            return try {
                val o = JSONObject(f.readText())
                // Blank fields fall back to null or the default sid. If two plans share a date,
                // associateBy keeps the later one.
                Store(
                    updated = o.optLong("updated"),
                    problem = o.optString("problem").ifBlank { null },
                    sid = o.optString("sid").ifBlank { "u.1914" },
                    plans = objects(o.optJSONArray("plans")).map { Json.day(it) }.associateBy { it.date }.toSortedMap(),
                    marks = objects(o.optJSONArray("marks")).map { Json.mark(it) },
                    knownMarks = strings(o.optJSONArray("known")).toMutableSet(),
                    loginNotifiedAt = o.optLong("loginNotifiedAt"),
                )
            } catch (_: Throwable) {
                Store()  // битый файл — стартуем с пустого
            }
        }
    }
}
