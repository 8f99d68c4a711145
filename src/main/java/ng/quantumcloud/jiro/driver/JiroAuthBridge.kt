/*
 * Answers social sign-in requests from page script without signing in: each call logs a warning
 * and reports a failed result, carrying the provider and a fixed error code, back to the page
 * through WebBridge.callJs.
 */
package ng.quantumcloud.jiro.driver

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

/**
 * Native social-auth bridge.
 *
 * STATUS: STUBBED. signIn() always reports `social_auth_not_configured`
 * back to the page.
 */
class JiroAuthBridge(private val context: Context) {

    @JavascriptInterface
    @Throws(JSONException::class)
    fun signIn(provider: String, nonce: String) {
        Log.w(TAG, "signIn($provider) not yet wired — see docs/social-signin.md")
        // The result goes back to the page as a call to onSocialAuthResult rather than as a return
        // value.
        WebBridge.callJs(
            "onSocialAuthResult",
            JSONObject()
                .put("ok", false)
                .put("provider", provider)
                .put("error", "social_auth_not_configured"),
        )
    }

    companion object { private const val TAG = "JiroAuthBridge" }
}
