package ru.cyroza.shkola

import org.json.JSONArray
import org.json.JSONObject

/**
 * Minutes since midnight to "h:mm", e.g. 400 gives "6:40".
 */
fun hm(min: Int) = "%d:%02d".format(min / 60, min % 60)

// Безопасный обход JSON: один кривой элемент/поле не должен валить весь парсер.
fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList()
    else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Blank entries are dropped, so the list may be shorter than the array.
 */
fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList()
    else (0 until length()).map { optString(it) }.filter { it.isNotBlank() }
