/*
 * Sends queued location points, each stored as one JSON-object string, to the backend's driver
 * location endpoint in a single POST, then reports how many were sent and any ride id in the
 * reply. upload builds the body, opens the connection with headers that include the signature from
 * appSig, and reads the reply from the input or error stream. Any exception becomes a failed
 * Result instead of being thrown. The call does blocking network I/O, so callers must run it off
 * Android's main thread.
 */
package ng.quantumcloud.jiro.driver

import android.util.Base64
import android.util.Log

import java.net.HttpURLConnection
import java.net.URL

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.json.JSONArray
import org.json.JSONObject

/**
 * POSTs buffered location samples to the backend, authenticated with a Bearer token and an
 * X-App-Sig HMAC header. On 2xx the server may return a `ride_id`.
 */
object UploadClient {
    private const val HMAC_SECRET = "YOUR_HMAC_SECRET"
    private const val TAG = "JiroUpload"

    /**
     * accepted counts the points that parsed and were sent, not a count confirmed by the server.
     */
    data class Result(val ok: Boolean, val accepted: Int, val rideId: String? = null)

    fun upload(baseUrl: String, token: String?, driverId: String?, pointLines: List<String>): Result {
        return try {
            // Empty input counts as success, with 0 accepted and no network call.
            if (pointLines.isEmpty()) return Result(true, 0)

            val points = JSONArray()
            // Lines that are not valid JSON objects are skipped silently, so 3 lines with 1
            // malformed send and report 2.
            for (line in pointLines) runCatching { points.put(JSONObject(line)) }
            val body = JSONObject().put("driver_id", driverId ?: "").put("points", points).toString()

            val url = URL("$baseUrl/api/v1/driver/location")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 20000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("X-Requested-With", "XMLHttpRequest")
                if (!token.isNullOrEmpty()) setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("X-App-Sig", appSig())
            }
            val code = try {
                conn.outputStream.use { it.write(body.toByteArray()) }
                conn.responseCode
            } catch (e: Exception) { conn.disconnect(); throw e } // release the connection on a network error too
            val responseText = runCatching {
                // On non-2xx codes the reply body is on errorStream, because reading inputStream
                // would throw.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                stream?.bufferedReader()?.use { it.readText() }
            }.getOrNull()
            conn.disconnect()

            val rideId = runCatching {
                val json = JSONObject(responseText ?: "{}")
                // isNull is true both for a missing key and for a JSON null, so a null ride_id is
                // never turned into the text "null" by optString.
                if (json.isNull("ride_id")) null else json.optString("ride_id")
            }.getOrNull()

            // A blank ride id is reported as null.
            if (code in 200..299) Result(true, points.length(), rideId?.takeIf { it.isNotBlank() }) else {
                Log.w(TAG, "upload HTTP $code")
                Result(false, 0)
            }
        } catch (e: Exception) {
            Log.w(TAG, "upload failed: ${e.message}")
            Result(false, 0)
        }
    }

    /**
     * The header value has the form "<seconds>.<Base64 HMAC-SHA256 of '<seconds>:<package
     * name>'>", stamped to the current second; NO_WRAP keeps it on one header line.
     */
    private fun appSig(): String = try {
        val ts = System.currentTimeMillis() / 1000
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(HMAC_SECRET.toByteArray(), "HmacSHA256"))
        val sig = Base64.encodeToString(mac.doFinal("$ts:ng.quantumcloud.jiro.driver".toByteArray()), Base64.NO_WRAP)
        "$ts.$sig"
    } catch (e: Exception) {
        ""
    }
}
