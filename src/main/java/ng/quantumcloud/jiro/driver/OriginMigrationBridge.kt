package ng.quantumcloud.jiro.driver

import android.app.Activity
import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * Carries saved sessions across the one-time switch from the http to the https origin.
 *
 * Android localStorage is per-origin. The page on the old origin reads the sessions out
 * and calls [save], which persists them natively and navigates to the https origin. The
 * new page calls [take] to get them back once.
 */
class OriginMigrationBridge(
    private val activity: Activity,
    private val webView: WebView,
) {
    private val prefs = activity.getSharedPreferences("jiro_origin", Context.MODE_PRIVATE)

    /** JS: called with the salvaged sessions JSON; persists + re-navigates to the https origin. */
    @JavascriptInterface
    fun save(json: String) {
        // The https flag is saved together with the payload, so the next startUrl chooses the
        // https origin even if the app stops before the new page loads.
        prefs.edit().putString("payload", json).putBoolean("https", true).apply()
        // JavaScript interface calls arrive off the UI thread, and WebView must be used on the UI
        // thread.
        activity.runOnUiThread {
            webView.loadUrl(HTTPS_START)
        }
    }

    /** JS: returns the salvaged sessions JSON (or "" if none) once per migration. */
    @JavascriptInterface
    fun take(): String {
        // The payload is removed on first read, so a second call returns "".
        val p = prefs.getString("payload", null) ?: return ""
        prefs.edit().remove("payload").apply()
        return p
    }

    companion object {
        const val HTTPS_START = "https://appassets.androidplatform.net/assets/index.html"
        const val HTTP_START = "http://appassets.androidplatform.net/assets/index.html"

        /** Once this install has switched to the https origin, it stays on it. */
        fun startUrl(context: Context): String =
            if (context.getSharedPreferences("jiro_origin", Context.MODE_PRIVATE).getBoolean("https", false))
                // Once set, the flag is never cleared here, so the install never returns to the
                // http origin.
                HTTPS_START
            else
                HTTP_START
    }
}
