package ng.quantumcloud.jiro.driver

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject

/**
 * Native-to-page channel: runs the page's `fn(payload)` in the attached WebView.
 * Callable from any thread; does nothing while no WebView is attached.
 */
object WebBridge {
    @Volatile private var webView: WebView? = null
    private val main = Handler(Looper.getMainLooper())

    fun attach(view: WebView) { webView = view }

    fun detach() { webView = null }

    fun callJs(fn: String, payload: JSONObject) {
        val view = webView ?: return
        main.post { view.evaluateJavascript("$fn($payload)", null) }
    }
}
