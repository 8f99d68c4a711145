package ng.quantumcloud.jiro.driver

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridge the driver WebView calls to control the native
 * location reporting service.
 *
 *   - Jiro.goOnline(JSON): payload { token, driverId, baseUrl, corridors[], options[], work,
 *                          vehicleClass, reverb{} }; starts the foreground service
 *   - Jiro.goOffline():    stops reporting
 *   - startTrip / endTrip, setWork / setVehicleClass / setOptions update the running service
 */
class LocationBridge(private val context: Context) {

    @JavascriptInterface
    fun goOnline(json: String) {
        // Malformed JSON or a refused foreground start is only logged, so the page gets no signal
        // that going online failed.
        try {
            val obj = JSONObject(json)
            val intent = Intent(context, LocationReportingService::class.java).apply {
                action = "GO_ONLINE"
                putExtra("token", obj.optString("token"))
                putExtra("driverId", obj.optString("driverId"))
                putExtra("baseUrl", obj.optString("baseUrl"))
                // A missing corridors array becomes an empty string, not an absent extra, so the
                // service always receives this key.
                val corridors = obj.optJSONArray("corridors")
                val joined = if (corridors == null) "" else
                    (0 until corridors.length()).joinToString(",") { corridors.optString(it) }
                putExtra("corridors", joined)
                // Ride options and work/vehicle class this driver works, only when sent.
                if (obj.has("options")) putExtra("options", joinCodes(obj.optJSONArray("options")))
                if (obj.has("work")) putExtra("work", obj.optString("work"))
                if (obj.has("vehicleClass")) putExtra("vehicleClass", obj.optString("vehicleClass"))
                // Reverb channel credentials, handed to the service.
                obj.optJSONObject("reverb")?.let { r ->
                    putExtra("reverbHost", r.optString("host"))
                    // A port missing from the reverb object arrives as 0.
                    putExtra("reverbPort", r.optInt("port", 0))
                    putExtra("reverbKey", r.optString("key"))
                    putExtra("reverbScheme", r.optString("scheme"))
                }
            }
            // startForegroundService is used because this may launch the service from scratch; the
            // service then has to enter the foreground promptly or the system stops it.
            ContextCompat.startForegroundService(context, intent)
        } catch (e: Exception) {
            Log.e("JiroLocationBridge", "goOnline: ${e.message}")
        }
    }

    @JavascriptInterface
    fun goOffline() = send("GO_OFFLINE")

    /**
     * Unlike the other calls this is not wrapped in try/catch, so a refused start throws back into
     * the JavaScript call.
     */
    @JavascriptInterface
    fun startTrip(tripId: String) {
        val intent = Intent(context, LocationReportingService::class.java).apply {
            action = "START_TRIP"
            putExtra("tripId", tripId)
        }
        // Starts in the foreground like goOnline, so a trip can begin even when the service is not
        // yet running.
        ContextCompat.startForegroundService(context, intent)
    }

    @JavascriptInterface
    fun endTrip() = send("END_TRIP")

    /** Which service this driver is working for. */
    @JavascriptInterface
    fun setWork(work: String) {
        try {
            val intent = Intent(context, LocationReportingService::class.java).apply {
                // Update actions carry the package prefix, while GO_ONLINE, START_TRIP and the
                // send() actions are bare, so the service must match both forms.
                action = "ng.quantumcloud.jiro.driver.SET_WORK"
                putExtra("work", work)
            }
            // Plain startService assumes the service is already running; a background start that
            // the system refuses is caught and logged.
            context.startService(intent)
        } catch (t: Throwable) { Log.e("JiroLocationBridge", "setWork: ${t.message}") }
    }

    /** The driver's explicit vehicle class. */
    @JavascriptInterface
    fun setVehicleClass(cls: String) {
        try {
            val intent = Intent(context, LocationReportingService::class.java).apply {
                action = "ng.quantumcloud.jiro.driver.SET_VEHICLE_CLASS"
                putExtra("vehicleClass", cls)
            }
            context.startService(intent)
        } catch (t: Throwable) { Log.e("JiroLocationBridge", "setVehicleClass: ${t.message}") }
    }

    /** Replace the ride options from a JSON array of codes. */
    @JavascriptInterface
    fun setOptions(json: String) {
        try {
            // The page passes a JSON array string, which is flattened to the same comma-joined
            // form goOnline sends.
            val joined = joinCodes(JSONArray(json))
            val intent = Intent(context, LocationReportingService::class.java).apply {
                action = "ng.quantumcloud.jiro.driver.SET_OPTIONS"
                putExtra("options", joined)
            }
            context.startService(intent)
        } catch (t: Throwable) { Log.e("JiroLocationBridge", "setOptions: ${t.message}") }
    }

    /** Flatten a JSON string-array to a comma-joined string the intent extras expect. */
    private fun joinCodes(a: JSONArray?): String =
        if (a == null) "" else (0 until a.length()).joinToString(",") { a.optString(it) }

    /**
     * Failures here are swallowed without logging.
     */
    private fun send(action: String) {
        try {
            val intent = Intent(context, LocationReportingService::class.java).apply { this.action = action }
            context.startService(intent)
        } catch (t: Throwable) { /* ignored */ }
    }
}
