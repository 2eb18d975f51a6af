// Stand-in for the school's online diary site, which can't be reached from here: a small local web
// server with a login form, a captcha switch, the diary, schedule and grades pages in the structure
// that WebLoader's EXTRACT_JS reads, and attachments that download only with the session. All of it
// is rendered from a data file (stubs/site.json), read again on every request.
package ru.cyroza.shkola.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.IsoFields
import java.util.UUID
import org.json.JSONObject
import ru.cyroza.shkola.objects
import ru.cyroza.shkola.strings

class DiarySite(private val data: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val sessions = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    /** When on, every page asks «не робот?». */
    @Volatile var captcha = false
    val url get() = "http://127.0.0.1:${server.address.port}"

    /** Starts serving and points the WebView stand-in at this site. */
    fun start() = apply {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
        System.setProperty(PROPERTY, url)
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val d = JSONObject(data.readText())
        if (captcha) return html(ex, "Проверка", "<h1>Подтвердите, что вы не робот</h1><form><input name=\"captcha\"></form>")
        if (path == "/login" && ex.requestMethod == "POST") {
            val form = ex.requestBody.readBytes().decodeToString().split('&').associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            if (!form["login"].isNullOrBlank() && !form["password"].isNullOrBlank()) {
                val s = UUID.randomUUID().toString().also { sessions += it }
                ex.responseHeaders.add("Set-Cookie", "session=$s; Path=/")
                ex.responseHeaders.add("Location", "/journal-app/" + d.getString("sid"))
                return ex.sendResponseHeaders(302, -1)
            }
        }
        val cookie = ex.requestHeaders["Cookie"].orEmpty().joinToString(";")
        val logged = Regex("session=([\\w-]+)").findAll(cookie).any { it.groupValues[1] in sessions }
        if (!logged) return html(ex, "Вход в дневник", """<form method="post" action="/login">
            <input name="login"><input name="password" type="password"><button type="submit">Войти</button></form>""")
        val p = path.split('/').filter { it.isNotEmpty() }
        val next = p.getOrNull(2) == "week.-1"
        when (p.getOrNull(0)) {
            "journal-app" -> html(ex, "Дневник", diary(d, week(next)))
            "journal-schedule-action" -> html(ex, "Расписание", schedule(d, week(next)))
            "journal-student-grades-action" -> html(ex, "Оценки", grades(d))
            "files" -> d.getJSONObject("files").optString(p.getOrNull(1) ?: "", null)?.let {
                send(ex, 200, if (p[1].endsWith(".pdf")) "application/pdf" else "text/plain", it.toByteArray())
            } ?: send(ex, 404, "text/plain; charset=utf-8", "Файл не найден".toByteArray())
            else -> html(ex, "Не найдено", "<h1>Страница не найдена</h1>", 404)
        }
    }

    /** Monday of this week, or of the next one for week.-1. */
    private fun week(next: Boolean) = LocalDate.now().with(DayOfWeek.MONDAY).plusWeeks(if (next) 1 else 0)

    private fun days(d: JSONObject, monday: LocalDate) = (0L..6L).map { monday.plusDays(it) }
        .mapNotNull { date -> d.getJSONObject("week").optJSONObject(RU[date.dayOfWeek.ordinal])?.let { date to it } }

    private fun diary(d: JSONObject, monday: LocalDate) = nav(d) + days(d, monday).joinToString("") { (date, day) ->
        "<div class=\"dnevnik-day\"><h3>${RU[date.dayOfWeek.ordinal]}, %02d.%02d${esc(day.optString("note"))}</h3>"
            .format(date.dayOfMonth, date.monthValue) +
        objects(day.optJSONArray("lessons")).joinToString("") { l ->
            "<div class=\"dnevnik-lesson\"><span class=\"dnevnik-lesson__number\">${esc(l.optString("num"))}</span>" +
            "<span class=\"dnevnik-lesson__time\">${esc(l.optString("time"))}</span>" +
            "<span class=\"dnevnik-lesson__subject\">${esc(l.optString("subject"))}</span>" +
            strings(l.optJSONArray("tasks")).joinToString("") { "<div class=\"dnevnik-lesson__task\">${esc(it)}</div>" } +
            "<div class=\"dnevnik-lesson__files\">" +
            strings(l.optJSONArray("files")).joinToString("") { "<a href=\"/files/${esc(it)}\">${esc(it)}</a>" } + "</div>" +
            strings(l.optJSONArray("marks")).joinToString("") { "<span class=\"dnevnik-mark__value\">${esc(it)}</span>" } +
            "</div>"
        } + "</div>"
    }

    private fun schedule(d: JSONObject, monday: LocalDate): String {
        val parity = if (monday.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) % 2 == 1) "odd" else "even"
        return nav(d) + "<div class=\"schedule-week schedule-week--$parity\">${monday.dayOfMonth}.${monday.monthValue}</div>" +
            days(d, monday).joinToString("") { (date, day) ->
                "<div class=\"schedule__day\"><div class=\"schedule__day__content__header__dayweek\">" +
                "${RU[date.dayOfWeek.ordinal]}</div>" +
                (objects(day.optJSONArray("lessons")).map { it to true } + objects(day.optJSONArray("events")).map { it to false })
                    .joinToString("") { (e, lesson) ->
                        "<div class=\"ej-event${if (lesson) " ej-event--lesson" else ""}\">" +
                        "<div class=\"ej-event__header__time\">${esc(e.optString("time"))}</div>" +
                        "<div class=\"ej-event__title\">${esc(e.optString("subject", e.optString("title")))}</div>" +
                        "<div class=\"ej-event__room\">${esc(e.optString("room"))}</div>" +
                        "<div class=\"ej-event__teacher\">${esc(e.optString("teacher"))}</div></div>"
                    } + "</div>"
            }
    }

    private fun grades(d: JSONObject) = nav(d) + "<div id=\"g0_journal\"><div class=\"cells_marks\">" +
        objects(d.optJSONArray("marks")).joinToString("") { m ->
            "<div class=\"cell\" id=\"${esc(m.optString("id"))}\" name=\"${esc(m.optString("subject"))}\" " +
            "mark_date=\"${esc(m.optString("date"))}\" weight=\"${esc(m.optString("weight", "1"))}\">" +
            "<span class=\"cell-data\">${esc(m.optString("value"))}</span></div>"
        } + "</div></div>"

    private fun nav(d: JSONObject) = d.getString("sid").let {
        "<a href=\"/journal-app/$it\">Дневник</a> <a href=\"/journal-schedule-action/$it\">Расписание</a>"
    }

    private fun html(ex: HttpExchange, title: String, body: String, code: Int = 200) = send(ex, code, "text/html; charset=utf-8",
        "<!DOCTYPE html><html><head><title>$title</title></head><body>$body</body></html>".toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")

    companion object {
        /** System property that tells the WebView stand-in where the site runs. */
        const val PROPERTY = "shkola.site"
        private val RU = listOf("Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье")
    }
}
