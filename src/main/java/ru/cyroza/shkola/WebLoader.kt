/*
 * Loads site pages in a hidden WebView that shares the app-wide cookie store, runs one extraction
 * script on each page and returns its JSON, and downloads attachments using the page's own
 * session. Both public entry points hold the same mutex, switch to the main thread, build a fresh
 * view with make and destroy it in finally. load walks the URLs through loadOne, which waits for
 * the page to finish and then polls EXTRACT_JS until a data kind appears. download opens a journal
 * page, fetches the file in page script, and gets it back as a data URL through a JavaScript
 * bridge. It then decodes the payload into the cache directory.
 */
package ru.cyroza.shkola

import android.content.Context
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Тихо грузит страницы сайта в скрытом браузере и извлекает из них данные, качает вложения.
 * Единый источник DOM-извлечения — EXTRACT_JS.
 */
object WebLoader {
    /**
     * Base address that download puts in front of the journal path.
     */
    const val SITE = "https://toolspace.skolca.ru"

    // Единый локер: загрузки и скачивания не идут одновременно.
    private val lock = Mutex()

    /**
     * Uses the application context so the view does not keep a caller's Activity alive; images are
     * switched off because only text and links are read.
     */
    internal fun make(ctx: Context) = WebView(ctx.applicationContext).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadsImagesAutomatically = false       // не тянет картинки
        settings.blockNetworkImage = true
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
    }

    /** Грузит страницы подряд в одном WebView и извлекает данные каждой. */
    suspend fun load(ctx: Context, urls: List<String>): List<JSONObject?> = lock.withLock {
        // WebView must be created and driven on the main thread; every call gets its own view, so
        // no page state carries over between calls.
        withContext(Dispatchers.Main) {
            val wv = make(ctx)
            // map runs strictly in order; the result has one entry per URL, in the same order,
            // with null where a page gave nothing.
            try { urls.map { loadOne(wv, it) } }
            finally { CookieManager.getInstance().flush(); wv.stopLoading(); wv.destroy() }
        }
    }

    internal suspend fun loadOne(wv: WebView, url: String): JSONObject? {
        val done = CompletableDeferred<Unit>()
        // Each call installs a new client so only this URL's finish completes this deferred; later
        // onPageFinished calls, such as after redirects, are ignored because a deferred completes
        // once.
        wv.webViewClient = object : WebViewClient() { override fun onPageFinished(view: WebView, u: String) { done.complete(Unit) } }
        wv.loadUrl(url)
        // A page that does not finish within 45 s yields null without running the script.
        withTimeoutOrNull(45_000) { done.await() } ?: return null
        var last: JSONObject? = null
        // Content can render after onPageFinished, so the script is retried up to 8 times: first
        // after 0.7 s, then every 1 s, about 7.7 s of waiting in all.
        repeat(8) { attempt ->
            delay(if (attempt == 0) 700L else 1000L)
            // A null or unparsable result skips this attempt and leaves last unchanged.
            val json = eval(wv, EXTRACT_JS)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return@repeat
            // Only diary, schedule or grades end polling early; a login or captcha verdict is kept
            // in last and re-checked in case the real content is still loading.
            if (json.optString("kind") in listOf("grades", "schedule", "diary")) return json
            last = json
        }
        // The latest non-data result, or null if no attempt parsed.
        return last
    }

    /** Осмотр текущей страницы (логин / капча / что увидели). */
    suspend fun inspect(wv: WebView): JSONObject? =
        eval(wv, EXTRACT_JS)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * evaluateJavascript returns a JSON literal, so wrapping it as "[raw]" and reading element 0
     * unquotes a string result.
     */
    private suspend fun eval(wv: WebView, js: String): String? = suspendCancellableCoroutine { cont ->
        wv.evaluateJavascript(js) { raw ->
            // evaluateJavascript отдаёт JSON-кодированный результат (строка в кавычках) → разворачиваем
            val r = runCatching { JSONArray("[$raw]").optString(0, null) }.getOrNull()
            // Guard so a coroutine that was cancelled while the script ran is not resumed.
            if (cont.isActive) cont.resume(r)
        }
    }

    /** Качает вложение тихо; возвращает локальный файл или null. */
    suspend fun download(ctx: Context, sid: String, url: String, name: String): File? = lock.withLock {
        withContext(Dispatchers.Main) {
        val wv = make(ctx)
        val result = CompletableDeferred<String?>()
        // JavaScript can reach only the annotated method; only the first value passed to done
        // counts.
        val bridge = object {
            @JavascriptInterface fun done(dataUrl: String?) { result.complete(dataUrl) }
        }
        // Registered before loadUrl because an added interface is exposed to pages loaded after
        // it.
        wv.addJavascriptInterface(bridge, "ShkolaBridge")
        try {
            val loaded = CompletableDeferred<Unit>()
            wv.webViewClient = object : WebViewClient() { override fun onPageFinished(view: WebView, u: String) { loaded.complete(Unit) } }
            wv.loadUrl("$SITE/journal-app/$sid")
            // A journal page that fails to load within 45 s gives null before any fetch.
            withTimeoutOrNull(45_000) { loaded.await() } ?: return@withContext null
            val js = """
                fetch(${JSONObject.quote(url)}, {credentials:'include'})
                  .then(r => r.ok ? r.blob() : Promise.reject(r.status))
                  .then(b => new Promise((ok, bad) => { const fr = new FileReader(); fr.onload = () => ok(fr.result); fr.onerror = bad; fr.readAsDataURL(b); }))
                  .then(d => ShkolaBridge.done(d))
                  .catch(e => ShkolaBridge.done(null));
                """.trimIndent()
            // No callback is passed because the result arrives through the bridge, not the return
            // value.
            wv.evaluateJavascript(js, null)
            // The bridge reports null on an error status or any fetch or read failure, which ends up
            // here as null just like the 90 s timeout.
            val data = withTimeoutOrNull(90_000) { result.await() } ?: return@withContext null
            // Expected shape is "data:<mime>;base64,<payload>". For example,
            // "data:application/pdf;base64,JVBE" has the comma at index 27, so meta is
            // "application/pdf;base64".
            val comma = data.indexOf(',')
            if (!data.startsWith("data:") || comma < 0) return@withContext null
            val meta = data.substring(5, comma)
            // An HTML body, such as a login page served in place of the file, is rejected.
            if (meta.substringBefore(';').startsWith("text/html")) return@withContext null   // HTML вместо файла
            val bytes = Base64.decode(data.substring(comma + 1), Base64.DEFAULT)
            val dir = File(ctx.cacheDir, "files").apply { mkdirs() }
            // Path and reserved characters become underscores, so "HW 5/6.pdf" becomes "HW
            // 5_6.pdf". A blank name becomes "file".
            val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "file" }
            val out = File(dir, safe)
            // An earlier download with the same cleaned name is overwritten.
            out.writeBytes(bytes)
            out
        } finally { wv.stopLoading(); wv.destroy() }
        }
    }

    /** Извлекает со страницы дневник, расписание или оценки; иначе помечает логин или капчу. */
    internal const val EXTRACT_JS = """(() => {
  const q = (e, s) => { const x = e.querySelector(s); return x ? x.textContent.replace(/\s+/g, ' ').trim() : ''; };
  const t = (e) => e.textContent.replace(/\s+/g, ' ').trim();
  const res = { url: location.pathname, title: document.title, days: [], sdays: [], marks: [] };
  const sidA = document.querySelector('a[href*="/journal-schedule-action/u."], a[href*="/journal-app/u."]');
  if (sidA) { const m = sidA.getAttribute('href').match(/u\.\d+/); if (m) res.sid = m[0]; }
  if (document.querySelector('.dnevnik-day')) {
    res.kind = 'diary';
    res.days = [...document.querySelectorAll('.dnevnik-day')].map(d => ({
      head: d.firstElementChild ? t(d.firstElementChild) : '',
      lessons: [...d.querySelectorAll('.dnevnik-lesson')].map(l => ({
        num: q(l, '.dnevnik-lesson__number'),
        time: q(l, '.dnevnik-lesson__time'),
        subject: q(l, '.js-rt_licey-dnevnik-subject') || q(l, '.dnevnik-lesson__subject'),
        tasks: [...l.querySelectorAll('.dnevnik-lesson__task')].map(t).filter(Boolean),
        files: [...l.querySelectorAll('.dnevnik-lesson__files a, .dnevnik-lesson__attach a')].map(a => ({ name: t(a), url: a.href })).filter(f => f.name),
        marks: [...l.querySelectorAll('.dnevnik-mark__value')].map(t).filter(Boolean)
      }))
    }));
  } else if (document.querySelector('.schedule__day')) {
    res.kind = 'schedule';
    const w = document.querySelector('.schedule-week');
    res.week = w ? t(w) : '';
    res.parity = w ? (w.className.includes('--odd') ? 'odd' : (w.className.includes('--even') ? 'even' : '')) : '';
    res.sdays = [...document.querySelectorAll('.schedule__day')].map(d => ({
      dow: q(d, '.schedule__day__content__header__dayweek'),
      events: [...d.querySelectorAll('.ej-event')].map(ev => ({
        time: q(ev, '.ej-event__header__time'), title: q(ev, '.ej-event__title'),
        room: q(ev, '.ej-event__room'), teacher: q(ev, '.ej-event__teacher'),
        lesson: ev.classList.contains('ej-event--lesson')
      }))
    }));
  } else if (document.querySelector('#g0_journal')) {
    res.kind = 'grades';
    res.marks = [...document.querySelectorAll('#g0_journal .cells_marks .cell')]
      .filter(c => c.getAttribute('mark_date'))
      .map(c => ({ id: c.id, subject: c.getAttribute('name') || '', date: c.getAttribute('mark_date'),
                   weight: c.getAttribute('weight') || '1', value: q(c, '.cell-data') }))
      .filter(m => m.value);
  } else {
    const txt = document.title + ' ' + location.pathname + ' ' + (document.body ? document.body.innerText.slice(0, 400) : '');
    res.kind = /робот|captcha/i.test(txt) ? 'captcha' : 'login';
  }
  return JSON.stringify(res);
})()"""
}
