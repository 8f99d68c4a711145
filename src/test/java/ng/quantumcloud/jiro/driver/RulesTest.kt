/*
 * Checks the building blocks directly, without the service: LocationBuffer's cap and order,
 * UploadClient's results against the RidesBackend stub, and RideAlerts' cooldown per kind and key.
 */
package ng.quantumcloud.jiro.driver

import ng.quantumcloud.jiro.stubs.RidesBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that location reporting and alerts rest on: the buffer's cap and drain, upload answers, alert cooldown. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test fun bufferKeepsTheNewest5000AndDrainsTheOldestFirst() {
        val buffer = LocationBuffer(app)
        repeat(5003) { buffer.add(JSONObject().put("n", it)) }
        assertEquals(5000, buffer.size())
        // 5003 adds over a cap of 5000 drop n = 0, 1 and 2, so the oldest entry left is 3.
        assertEquals(listOf(3, 4), buffer.peek(2).map { JSONObject(it).getInt("n") })
        buffer.drainOldest(2)
        assertEquals(4998, buffer.size())
        assertEquals(5, JSONObject(buffer.peek(1).single()).getInt("n"))
    }

    @Test fun uploadAnswersAndErrors() {
        val points = listOf("""{"lat": 6.45}""", "not json")
        // An empty list gives ok with 0 without needing the host, which the reserved .invalid name
        // could not resolve.
        assertEquals(UploadClient.Result(true, 0), UploadClient.upload("http://nothing.invalid", "tok", "d1", emptyList()))
        val backend = RidesBackend()
        backend.use {
            // Accepted is 1 of the two strings, so the unparsable one is not sent.
            assertEquals(UploadClient.Result(true, 1), UploadClient.upload(it.baseUrl, "tok", "d1", points))
            it.assignRide("d1", "")
            assertNull(UploadClient.upload(it.baseUrl, "tok", "d1", points).rideId)
            it.assignRide("d1", "ride-1")
            assertEquals("ride-1", UploadClient.upload(it.baseUrl, "tok", "d1", points).rideId)
            assertFalse(UploadClient.upload("${it.baseUrl}/missing", "tok", "d1", points).ok)
        }
        // After close the connection fails, and that comes back as a result with ok false rather
        // than as an exception.
        assertFalse(UploadClient.upload(backend.baseUrl, "tok", "d1", points).ok)
    }

    @Test fun alertsAreDedupedPerKindAndKeyWithinTheCooldown() {
        RideAlerts.resetCooldowns()
        assertTrue(RideAlerts.rideOffer(app, "o1"))
        assertFalse(RideAlerts.rideOffer(app, "o1"))
        assertTrue(RideAlerts.rideOffer(app, "o2"))
        // The same key under another kind is not deduplicated.
        assertTrue(RideAlerts.tripAlert(app, "o1", "Trip", ""))
        Thread.sleep(30)
        // 30 ms have passed, which is past a 10 ms cooldown, so o1 alerts again.
        assertTrue(RideAlerts.rideOffer(app, "o1", cooldownMs = 10))
    }
}
