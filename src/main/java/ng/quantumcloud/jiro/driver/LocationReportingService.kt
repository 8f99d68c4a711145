/*
 * Runs as a state machine driven by intent actions. GO_ONLINE and START_TRIP write their extras
 * into SessionStore, enter the foreground, and start GPS updates and the Reverb connection.
 * END_TRIP and the SET_ actions only change stored settings, and GO_OFFLINE tears everything down
 * and stops the service. Each GPS fix is appended to LocationBuffer, then an upload of the oldest
 * batch is queued on one worker thread. Offers arriving on corridor channels are filtered against
 * the stored work, vehicle class and options before any alert.
 */
package ng.quantumcloud.jiro.driver

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Foreground service behind `JiroLocation` (see [LocationBridge]). While the driver is online it
 * buffers each location fix ([LocationBuffer]), uploads the buffer ([UploadClient]) and listens
 * on Reverb for ride offers on the session's corridors, alerting through [RideAlerts] while the
 * app is in the background. All settings live in [SessionStore].
 */
class LocationReportingService : Service(), LocationListener {

    private lateinit var session: SessionStore
    private lateinit var buffer: LocationBuffer
    /**
     * One thread runs every upload, so two uploads never peek the same batch and drain it twice.
     */
    private val uploader = Executors.newSingleThreadExecutor()
    /**
     * Stops GPS updates from being requested twice; only stopReporting clears it.
     */
    private var reporting = false
    /**
     * Null while not connected; startReporting connects only when it is null, so repeated starts
     * keep the existing subscriptions.
     */
    private var pusher: Pusher? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        session = SessionStore(this)
        buffer = LocationBuffer(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // LocationBridge sends the SET_ actions with the package prefix and the others bare.
        when (intent?.action?.removePrefix("$packageName.")) {
            "GO_ONLINE" -> {
                session.token = intent.getStringExtra("token")
                session.driverId = intent.getStringExtra("driverId")
                session.baseUrl = intent.getStringExtra("baseUrl").orEmpty()
                session.corridors = intent.getStringExtra("corridors").orEmpty().split(',')
                // Options, work, vehicle class and the Reverb settings are overwritten only when
                // the intent carries them, so earlier values survive a GO_ONLINE that leaves them
                // out; baseUrl and corridors are always replaced.
                if (intent.hasExtra("options")) session.options = intent.getStringExtra("options").orEmpty().split(',')
                intent.getStringExtra("work")?.let { session.work = it }
                intent.getStringExtra("vehicleClass")?.let { session.vehicleClass = it }
                if (intent.hasExtra("reverbHost")) {
                    session.reverbHost = intent.getStringExtra("reverbHost").orEmpty()
                    session.reverbPort = intent.getIntExtra("reverbPort", 0)
                    session.reverbKey = intent.getStringExtra("reverbKey").orEmpty()
                    session.reverbScheme = intent.getStringExtra("reverbScheme").orEmpty()
                }
                session.online = true
                enterForeground()
                startReporting()
            }
            "START_TRIP" -> {
                // A trip can start without a prior GO_ONLINE; startReporting returns early when
                // updates already run, so it does not request them twice.
                enterForeground()
                session.onTrip = true
                session.tripId = intent.getStringExtra("tripId")
                startReporting()
            }
            "END_TRIP" -> {
                // Ending a trip keeps GPS and Reverb running; only GO_OFFLINE stops them.
                session.onTrip = false
                session.tripId = null
            }
            "SET_WORK" -> intent.getStringExtra("work")?.let { session.work = it }
            "SET_VEHICLE_CLASS" -> intent.getStringExtra("vehicleClass")?.let { session.vehicleClass = it }
            "SET_OPTIONS" -> session.options = intent.getStringExtra("options").orEmpty().split(',')
            "GO_OFFLINE" -> {
                session.online = false
                stopReporting()
                @Suppress("DEPRECATION") stopForeground(true)
                stopSelf()
            }
            // Restarted by the system with no intent: resume a session that is still online.
            null -> if (session.online) {
                enterForeground()
                startReporting()
            }
        }
        // Asks the system to recreate the service after killing it, which delivers the null intent
        // handled above.
        return START_STICKY
    }

    override fun onDestroy() {
        stopReporting()
        uploader.shutdown()
        super.onDestroy()
    }

    private fun enterForeground() {
        // Notification channels exist only from Android O; creating one that already exists is
        // allowed, so every call can do it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ONLINE, "Online status", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ONLINE)
            .setContentTitle("You are online")
            .setContentText("Jiro is sharing your location for ride offers")
            .setSmallIcon(R.drawable.ic_notif)
            .setOngoing(true)
            .build()
        startForeground(NOTIF_ID_ONLINE, notification)
    }

    @SuppressLint("MissingPermission")
    private fun startReporting() {
        // Reverb connects even when location permission is missing, so offers still arrive without
        // GPS.
        if (pusher == null) connectReverb()
        if (reporting || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return
        // Fixes arrive at most every 5 s and after at least 10 m of movement, delivered to
        // onLocationChanged on the main looper.
        getSystemService(LocationManager::class.java).requestLocationUpdates(
            LocationManager.GPS_PROVIDER, MIN_INTERVAL_MS, MIN_DISTANCE_M, this, Looper.getMainLooper()
        )
        reporting = true
    }

    private fun stopReporting() {
        getSystemService(LocationManager::class.java).removeUpdates(this)
        reporting = false
        pusher?.disconnect()
        pusher = null
    }

    override fun onLocationChanged(location: Location) {
        val point = JSONObject()
            .put("lat", location.latitude)
            .put("lng", location.longitude)
            .put("accuracy", location.accuracy.toDouble())
            .put("speed", location.speed.toDouble())
            .put("bearing", location.bearing.toDouble())
            .put("ts", location.time)
        // A null tripId leaves the key out, since JSONObject.put with null removes it.
        if (session.onTrip) point.put("trip_id", session.tripId)
        buffer.add(point)
        // Every fix queues one upload, so a backlog left by failed uploads is retried on the next
        // fix.
        uploader.execute { upload() }
    }

    /** Ships the oldest batch; a failed upload leaves it for the next try. */
    private fun upload() {
        // Example: with 250 buffered points, peek returns the oldest 200; on success
        // drainOldest(200) leaves 50, and fixes added during the request stay behind them.
        val lines = buffer.peek(BATCH)
        val result = UploadClient.upload(session.baseUrl, session.token, session.driverId, lines)
        if (!result.ok) return
        buffer.drainOldest(lines.size)
        // A ride id in the reply becomes session.tripId, so later fixes are tagged with it.
        result.rideId?.let { session.tripId = it }
    }

    private fun connectReverb() {
        // The same port serves ws and wss; TLS is used only when the scheme is exactly https.
        val options = PusherOptions()
            .setHost(session.reverbHost)
            .setWsPort(session.reverbPort)
            .setWssPort(session.reverbPort)
            .setUseTLS(session.reverbScheme == "https")
        val p = Pusher(session.reverbKey, options)
        p.connect()
        for (slug in session.corridors) {
            p.subscribe("corridor.$slug").bind("ride.offer") { event -> onOffer(event.data) }
        }
        pusher = p
    }

    /** The page shows offers itself while the app is in the foreground. */
    private fun onOffer(data: String) {
        val offer = runCatching { JSONObject(data) }.getOrElse {
            Log.w(TAG, "bad offer: ${it.message}")
            return
        }
        if (!matches(offer) || MainActivity.inForeground) return
        // A missing id gives an empty string; a missing title or text falls back to the defaults
        // given.
        RideAlerts.rideOffer(
            this, offer.optString("id"),
            offer.optString("title", "New ride offer"), offer.optString("text", "Tap to view")
        )
    }

    /** Read from the session each time, so the SET_ actions take effect at once. */
    private fun matches(offer: JSONObject): Boolean {
        val work = offer.optString("work")
        val vehicleClass = offer.optString("vehicle_class")
        val option = offer.optString("option")
        val options = session.options
        // An empty field in the offer matches anything. Example: offer work ride, vehicle_class
        // car and option ac against session work both, class car and options [ac, boot] matches;
        // with class bike it does not. An empty session options list accepts every option.
        return (work.isEmpty() || session.work == "both" || session.work == work) &&
            (vehicleClass.isEmpty() || vehicleClass == session.vehicleClass) &&
            (option.isEmpty() || options.isEmpty() || option in options)
    }

    companion object {
        private const val TAG = "JiroLocationService"
        private const val CHANNEL_ONLINE = "jiro_online_channel"
        private const val NOTIF_ID_ONLINE = 1001
        private const val MIN_INTERVAL_MS = 5_000L
        private const val MIN_DISTANCE_M = 10f
        private const val BATCH = 200
    }
}
