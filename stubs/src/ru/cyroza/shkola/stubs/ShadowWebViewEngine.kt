// Stand-in for the phone's browser engine: Robolectric's WebView has none, so this shadow hands
// loadUrl, evaluateJavascript and addJavascriptInterface to HtmlUnit (a headless browser in pure
// Java). The diary site's host is pointed at the local stand-in site (DiarySite), as a hosts entry
// would; the pages keep the site's own URLs. Cookies are shared by all WebViews, like Android's.
package ru.cyroza.shkola.stubs

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import java.net.URL
import org.htmlunit.BrowserVersion
import org.htmlunit.CookieManager
import org.htmlunit.WebClient
import org.htmlunit.WebRequest
import org.htmlunit.WebResponse
import org.htmlunit.WebResponseData
import org.htmlunit.html.HtmlPage
import org.htmlunit.util.WebConnectionWrapper
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowWebViewEngine : ShadowWebView() {
    @RealObject private lateinit var view: WebView
    private var browser: WebClient? = null
    private val bridges = LinkedHashMap<String, Any>()
    private val main = Handler(Looper.getMainLooper())

    private fun browser(): WebClient = browser ?: WebClient(BrowserVersion.CHROME).also { wc ->
        wc.options.isCssEnabled = false
        wc.options.isThrowExceptionOnScriptError = false
        wc.options.isThrowExceptionOnFailingStatusCode = false
        wc.options.isFetchPolyfillEnabled = true
        wc.cookieManager = COOKIES
        wc.webConnection = object : WebConnectionWrapper(wc) {
            override fun getResponse(request: WebRequest): WebResponse {
                val site = System.getProperty(DiarySite.PROPERTY)
                val asked = request.url
                if (site == null || asked.host != SITE_HOST) return super.getResponse(request)
                request.url = URL(site + asked.file)
                val r = try { super.getResponse(request) } finally { request.url = asked }
                return WebResponse(WebResponseData(r.contentAsStream.readBytes(), r.statusCode, r.statusMessage,
                    r.responseHeaders), request, r.loadTime)
            }
        }
        browser = wc
    }

    private fun page() = browser?.currentWindow?.enclosedPage as? HtmlPage

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        // A page that can't be had leaves no document, as a WebView's error page gives no data.
        val page = runCatching { browser().getPage<HtmlPage>(url) }.getOrNull()
        page?.let { browser!!.waitForBackgroundJavaScript(2_000) }
        val client = webViewClient
        main.post { client?.onPageFinished(view, page?.url?.toString() ?: url) }
    }

    @Implementation
    override fun addJavascriptInterface(obj: Any, name: String) {
        super.addJavascriptInterface(obj, name)
        bridges[name] = obj
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        val page = page()
        var out = "null"
        if (page != null) {
            installBridges(page)
            val r = page.executeJavaScript(script).javaScriptResult
            browser!!.waitForBackgroundJavaScript(10_000)
            drainBridges(page)
            // A script that submitted a form has loaded a new page.
            page().takeIf { it !== page }?.let { next -> webViewClient?.let { c -> main.post { c.onPageFinished(view, next.url.toString()) } } }
            // WebView hands the result over JSON-encoded.
            if (r is CharSequence) out = JSONObject.quote(r.toString())
            else if (r is Number || r is Boolean) out = r.toString()
        }
        // Objects and arrays come back as "null" here, while Android's WebView hands them over
        // JSON-encoded.
        callback?.let { main.post { it.onReceiveValue(out) } }
    }

    @Implementation
    override fun destroy() {
        browser?.close(); browser = null
        super.destroy()
    }

    // Each @JavascriptInterface method becomes a JS function that queues its call; the queue is
    // handed to the Java object once the script and its background jobs have run.
    private fun methods(obj: Any) = obj.javaClass.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }

    private fun installBridges(page: HtmlPage) {
        for ((name, obj) in bridges) {
            val fns = methods(obj).joinToString(",") {
                "${it.name}: function() { (window.__bridge = window.__bridge || []).push(" +
                    "[${JSONObject.quote(name)}, ${JSONObject.quote(it.name)}, Array.prototype.slice.call(arguments)]); }"
            }
            page.executeJavaScript("window[${JSONObject.quote(name)}] = {$fns};")
        }
    }

    private fun drainBridges(page: HtmlPage) {
        val raw = page.executeJavaScript("JSON.stringify((window.__bridge || []).splice(0))").javaScriptResult ?: return
        val calls = JSONArray(raw.toString())
        for (i in 0 until calls.length()) {
            val c = calls.getJSONArray(i)
            val obj = bridges[c.getString(0)] ?: continue
            val args = c.getJSONArray(2)
            val m = methods(obj).firstOrNull { it.name == c.getString(1) && it.parameterCount == args.length() } ?: continue
            m.isAccessible = true
            // Every argument is passed as a string, and only after the script has finished;
            // Android's WebView converts each argument to its parameter type.
            m.invoke(obj, *Array(args.length()) { k -> if (args.isNull(k)) null else args.get(k).toString() })
        }
    }

    companion object {
        private val SITE_HOST = URL(ru.cyroza.shkola.WebLoader.SITE).host
        private val COOKIES = CookieManager()

        /** Each test is a fresh phone: no cookies left from the last one. */
        @Resetter @JvmStatic fun resetEngine() { COOKIES.clearCookies(); ShadowWebView.reset() }
    }
}
