/*
 * Drives LocationReportingService under Robolectric the way the page would: calls on
 * LocationBridge queue start intents, deliver() hands them to one ServiceController, and simulated
 * GPS fixes then travel to the RidesBackend stub over HTTP while offers come back from the
 * ReverbServer stub over WebSocket. The controller and a rising startId are kept across deliver()
 * calls, so later intents reach the same running service. Uploads and socket traffic finish on
 * other threads, so checks poll with await instead of asserting at once.
 */
package ng.quantumcloud.jiro.driver

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import ng.quantumcloud.jiro.stubs.ReverbServer
import ng.quantumcloud.jiro.stubs.RidesBackend
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/** JiroLocation as the page calls it: LocationBridge starts the service, which Android runs. */
@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private val backend = RidesBackend()
    /**
     * JUnit makes a new instance for each test, so both stubs listen on fresh ports, and tearDown
     * stops them.
     */
    private val reverb = ReverbServer("reverb-key").open()
    private val bridge = LocationBridge(app)
    private var service: ServiceController<LocationReportingService>? = null
    /**
     * Raised for every start command, so each command gets a new id, as Android gives.
     */
    private var startId = 0
    private val corridor = "corridor.lekki-vi"

    @Before fun setUp() {
        // Cooldowns and the foreground flag outlive a test. Without this reset, an offer alerted
        // in an earlier test would still be on cooldown.
        RideAlerts.resetCooldowns()
        MainActivity.inForeground = false
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After fun tearDown() {
        service?.destroy()
        backend.close()
        reverb.stop()
    }

    /** Hands the intents that the bridge started to the service, as Android does. */
    private fun deliver(): LocationReportingService {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Only the first intent builds and creates the service. Later intents reuse it, so
            // onCreate runs once.
            val controller = service ?: Robolectric.buildService(LocationReportingService::class.java, intent).create()
            service = controller.withIntent(intent).startCommand(0, ++startId)
        }
        // Throws if no intent was ever started.
        return service!!.get()
    }

    private fun goOnline(baseUrl: String = backend.baseUrl): LocationReportingService {
        // The reverb block points the service at the stub's port. baseUrl can be swapped to make
        // uploads fail.
        bridge.goOnline("""{"token": "tok", "driverId": "d1", "baseUrl": "$baseUrl", "corridors": ["lekki-vi"],
            "work": "ride", "vehicleClass": "car", "options": ["ac"],
            "reverb": {"host": "127.0.0.1", "port": ${reverb.port}, "key": "reverb-key", "scheme": "http"}}""")
        return deliver()
    }

    /** A fix a minute after the last one, past the service's request interval. */
    private fun fix(lat: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 3.42; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    private fun points() = backend.pointsOf("d1")

    @Test fun goingOnlineUploadsEachFixUnderTheDriver() {
        val running = goOnline()
        assertNotNull(shadowOf(running).lastForegroundNotification)
        fix(6.45)
        // An empty LocationBuffer shows that the point was drained after the upload succeeded.
        await("the upload") { points().size == 1 && LocationBuffer(app).size() == 0 }
        assertEquals(6.45, points()[0].getDouble("lat"), 0.0)
        assertFalse(points()[0].has("trip_id"))
    }

    @Test fun failedUploadKeepsThePointForTheNextTry() {
        // No context of the stub matches under /down, so this upload gets a 404 and the point
        // stays buffered.
        goOnline(baseUrl = "${backend.baseUrl}/down")
        fix(6.40)
        Thread.sleep(300) // the failing upload reads the session's baseUrl before it changes
        goOnline()
        fix(6.41)
        await("both points") { points().size == 2 && LocationBuffer(app).size() == 0 }
        // The failed point arrives first, so it was retried before the newer one.
        assertEquals(listOf(6.40, 6.41), points().map { it.getDouble("lat") })
    }

    @Test fun tripFixesCarryTheTripIdAndAnAssignedRideBecomesIt() {
        goOnline()
        bridge.startTrip("trip-9")
        deliver()
        fix(6.50)
        await("the trip point") { points().size == 1 }
        assertEquals("trip-9", points()[0].getString("trip_id"))

        // The stub adds ride_id to the reply of the next upload, which the next fix triggers.
        backend.assignRide("d1", "ride-42")
        fix(6.51)
        await("the assigned ride") { SessionStore(app).tripId == "ride-42" }

        bridge.endTrip()
        deliver()
        fix(6.52)
        await("the point after the trip") { points().size == 3 }
        assertFalse(points()[2].has("trip_id"))
        assertFalse(SessionStore(app).onTrip)
    }

    @Test fun matchingOffersAlertOnlyWhileTheAppIsInTheBackground() {
        goOnline()
        await("the corridor subscription") { reverb.subscribers(corridor) == 1 }
        fun offer(id: String, vararg fields: Pair<String, String>) = reverb.broadcast(corridor, "ride.offer",
            JSONObject().put("id", id).put("title", "Offer $id").apply { fields.forEach { put(it.first, it.second) } })
        fun alerted(id: String) = !RideAlerts.rideOffer(app, id) // an alerted offer is on cooldown

        // The session is ride, car and ac, so each of these three offers misses on one field.
        // Plain sets none of those fields and matches.
        offer("bike", "vehicle_class" to "bike")
        offer("delivery", "work" to "delivery")
        offer("xl", "option" to "xl")
        offer("plain")
        await("the matching offer") { title(RideAlerts.NOTIF_ID_OFFER) == "Offer plain" }
        // This relies on the three offers being handled before plain, which came after them on the
        // same socket.
        assertFalse(alerted("bike") || alerted("delivery") || alerted("xl"))

        bridge.setWork("both")
        bridge.setVehicleClass("bike")
        bridge.setOptions("[]")
        deliver()
        offer("any", "work" to "delivery", "vehicle_class" to "bike", "option" to "xl")
        await("the offer after the SET_ calls") { title(RideAlerts.NOTIF_ID_OFFER) == "Offer any" }

        // With the app in front no notification is posted, so the title stays at the last one.
        // Absence can't be awaited, hence the fixed sleep.
        MainActivity.inForeground = true
        offer("shown-by-page")
        Thread.sleep(300)
        idle()
        assertEquals("Offer any", title(RideAlerts.NOTIF_ID_OFFER))
    }

    @Test fun restartResumesAndGoingOfflineStops() {
        goOnline()
        await("the corridor subscription") { reverb.subscribers(corridor) == 1 }
        // A null intent, as for a restart, goes to a second service instance, which must resume
        // from the stored session.
        val restarted = Robolectric.buildService(LocationReportingService::class.java, null).create().startCommand(0, 1)
        assertNotNull(shadowOf(restarted.get()).lastForegroundNotification)
        // The count is two because the first service's connection is still open.
        await("the resumed subscription") { reverb.subscribers(corridor) == 2 }
        restarted.destroy()

        bridge.goOffline()
        val stopped = deliver()
        assertTrue(shadowOf(stopped).isStoppedBySelf)
        assertTrue(shadowOf(stopped).isForegroundStopped)
        assertFalse(SessionStore(app).online)
        // Zero holds only once no connection is left subscribed, the restarted instance's
        // included.
        await("the Reverb disconnect") { reverb.subscribers(corridor) == 0 }
    }
}
