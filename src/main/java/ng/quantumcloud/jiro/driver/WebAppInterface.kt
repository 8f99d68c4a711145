package ng.quantumcloud.jiro.driver

import android.app.Activity
import android.webkit.JavascriptInterface
import org.json.JSONObject

/** Page bridge (`AndroidInterface`): hands the page the ids that a tapped alert put on the intent. */
class WebAppInterface(private val activity: Activity) {

    @JavascriptInterface
    fun launchData(): String {
        val data = JSONObject()
        for (key in listOf("jiro_offer_id", "jiro_chat_ride_id", "jiro_call_ride_id")) {
            activity.intent?.getStringExtra(key)?.let { data.put(key, it) }
        }
        return data.toString()
    }
}
