package ru.cyroza.shkola

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

/**
 * Minutes since midnight to "h:mm", e.g. 400 gives "6:40".
 */
fun hm(min: Int) = "%d:%02d".format(min / 60, min % 60)

// Безопасный обход JSON: один кривой элемент/поле не должен валить весь парсер.
fun objects(a: JSONArray?): List<JSONObject> =
    if (a == null) emptyList()
    else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

/**
 * Blank entries are dropped, so the list may be shorter than the array.
 */
fun strings(a: JSONArray?): List<String> =
    if (a == null) emptyList()
    else (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }

/** Вложение к заданию: имя файла и ссылка на сайте. */
data class FileRef(val name: String, val url: String)

/** Оценка из журнала; дата в ISO yyyy-MM-dd. */
data class Mark(val id: String, val subject: String, val date: String, val weight: Double, val value: String) {
    /** Число оценки или null, если отметка не числовая («зачёт», «н»). */
    val numeric: Int? get() = value.toIntOrNull()
}

/** DayPlan и Mark в JSON для кэша и обратно. */
object Json {
    fun day(d: DayPlan): JSONObject = JSONObject()
        .put("date", d.date.toString()).put("parity", d.parity ?: "")
        .put("items", JSONArray().apply { d.items.forEach { put(item(it)) } })

    fun day(o: JSONObject) = DayPlan(
        LocalDate.parse(o.getString("date")), o.optString("parity").ifBlank { null },
        objects(o.optJSONArray("items")).map { item(it) })

    private fun item(i: Item): JSONObject = JSONObject()
        .put("kind", i.kind).put("num", i.num).put("subject", i.subject)
        .put("room", i.room ?: "").put("teacher", i.teacher ?: "").put("task", i.task ?: "")
        .put("files", JSONArray().apply { i.files.forEach { put(JSONObject().put("name", it.name).put("url", it.url)) } })
        .put("start", i.startMin).put("end", i.endMin)

    private fun item(o: JSONObject) = Item(
        o.optString("kind"), o.optString("num"), o.optString("subject"),
        o.optString("room").ifBlank { null }, o.optString("teacher").ifBlank { null },
        o.optString("task").ifBlank { null },
        objects(o.optJSONArray("files")).map { FileRef(it.optString("name"), it.optString("url")) },
        o.optInt("start"), o.optInt("end"))

    fun mark(m: Mark): JSONObject = JSONObject()
        .put("id", m.id).put("subject", m.subject).put("date", m.date).put("weight", m.weight).put("value", m.value)

    fun mark(o: JSONObject) = Mark(o.optString("id"), o.optString("subject"), o.optString("date"),
        o.optDouble("weight", 1.0), o.optString("value"))
}
