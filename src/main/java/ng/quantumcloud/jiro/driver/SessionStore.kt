/*
 * Keeps the driver's session and connection settings in a private SharedPreferences file. Each
 * property reads straight from the file on every get and writes on every set, so all instances
 * over the file see the same values without caching. Setters use apply(), which updates memory at
 * once and writes to disk asynchronously. Lists are stored as one comma-joined string and reads
 * split it and drop blank pieces, so an empty list round-trips as empty while a slug that contains
 * a comma comes back split in two.
 */
package ng.quantumcloud.jiro.driver

import android.content.Context
import android.content.SharedPreferences

/**
 * Persisted driver session state.
 *
 * Stored in SharedPreferences so it survives process death.
 */
class SessionStore(context: Context) {
    /**
     * Because the file name is fixed, every SessionStore shares this file, whatever Context it is
     * given.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("jiro_driver", Context.MODE_PRIVATE)

    /**
     * Reads false when never written, for example after a fresh install or cleared data.
     */
    var online: Boolean
        get() = prefs.getBoolean("online", false)
        set(v) = prefs.edit().putBoolean("online", v).apply()

    /**
     * Kept under its own key, independent of tripId.
     */
    var onTrip: Boolean
        get() = prefs.getBoolean("on_trip", false)
        set(v) = prefs.edit().putBoolean("on_trip", v).apply()

    /**
     * Setting null removes the key, so a later read yields null again; the same holds for token
     * and driverId.
     */
    var tripId: String?
        get() = prefs.getString("trip_id", null)
        set(v) = prefs.edit().putString("trip_id", v).apply()

    var token: String?
        get() = prefs.getString("token", null)
        set(v) = prefs.edit().putString("token", v).apply()

    var driverId: String?
        get() = prefs.getString("driver_id", null)
        set(v) = prefs.edit().putString("driver_id", v).apply()

    /** Comma-joined list of corridor slugs. */
    var corridors: List<String>
        get() = (prefs.getString("corridors", "") ?: "")
            .split(',').filter { it.isNotBlank() }
        set(v) = prefs.edit().putString("corridors", v.joinToString(",")).apply()

    /** Comma-joined option slugs. */
    var options: List<String>
        get() = (prefs.getString("options", "") ?: "")
            .split(',').filter { it.isNotBlank() }
        set(v) = prefs.edit().putString("options", v.joinToString(",")).apply()

    /** Kind of work the driver takes; defaults to both. */
    var work: String
        get() = prefs.getString("work", "both") ?: "both"
        set(v) = prefs.edit().putString("work", v).apply()

    /** Vehicle class; defaults to car. */
    var vehicleClass: String
        get() = prefs.getString("vehicleClass", "car") ?: "car"
        set(v) = prefs.edit().putString("vehicleClass", v).apply()

    // Reverb/Pusher connection details.
    var reverbHost: String
        get() = prefs.getString("reverb_host", "rides.example") ?: "rides.example"
        set(v) = prefs.edit().putString("reverb_host", v).apply()

    /**
     * Stored as an Int key and reads 443 when unset.
     */
    var reverbPort: Int
        get() = prefs.getInt("reverb_port", 443)
        set(v) = prefs.edit().putInt("reverb_port", v).apply()

    var reverbKey: String
        get() = prefs.getString("reverb_key", "REVERB_APP_KEY") ?: "REVERB_APP_KEY"
        set(v) = prefs.edit().putString("reverb_key", v).apply()

    var reverbScheme: String
        get() = prefs.getString("reverb_scheme", "http") ?: "http"
        set(v) = prefs.edit().putString("reverb_scheme", v).apply()

    var baseUrl: String
        get() = prefs.getString("base_url", "https://rides.example")
            ?: "https://rides.example"
        set(v) = prefs.edit().putString("base_url", v).apply()
}
