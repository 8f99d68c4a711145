/*
 * Publishes small one-page bundles on a local RidesBackend and checks, through MainActivity, when
 * a staged bundle is served. It is not served in the run that stages it, but at the next cold
 * start or on return after a long enough absence off a trip. It is rolled back again when it never
 * reports booted. Each bundle is a single index.html whose text names its version, so serve()
 * shows which bundle is live.
 */
package ng.quantumcloud.jiro.driver

import android.os.Looper
import ng.quantumcloud.jiro.stubs.RidesBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/** JiroBundle and the asset loader as MainActivity registers and uses them. */
@RunWith(RobolectricTestRunner::class)
class BundleUpdaterTest {
    @get:Rule val temp = TemporaryFolder()
    private val backend = RidesBackend()
    private val own = File("src/main/assets/index.html").readText()

    @Before fun pointAtTheStandIn() { SessionStore(app).baseUrl = backend.baseUrl }

    @After fun stop() = backend.close()

    /** Gives the stand-in a bundle of one index.html; returns that page. */
    private fun publish(version: String): String {
        val page = "<html><body>Driver app $version</body></html>"
        val folder = temp.newFolder("bundle-$version")
        File(folder, "index.html").writeText(page)
        backend.publishBundle("driver", version, folder)
        return page
    }

    /** Starts MainActivity and waits until the check it ran at launch has staged a bundle. */
    private fun startAndStage(): ActivityController<MainActivity> = startMain().also { activity ->
        await("the staged bundle") { activity.get().bridge<BundleUpdater>("JiroBundle").hasStaged() }
    }

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test fun checkStagesTheStandInsBundleAndTheNextColdStartServesIt() {
        val first = startMain().get()
        val bundle = first.bridge<BundleUpdater>("JiroBundle")
        val page = publish("2")
        bundle.check()
        await("the staged bundle") { bundle.hasStaged() }
        // The running activity keeps its own assets; only a new start applies the staged bundle.
        assertEquals(own, first.serve())
        assertEquals(page, startMain().get().serve())
    }

    @Test fun stagedBundleIsAppliedOnReturnOnlyAfterFiveMinutesAwayAndNotOnATrip() {
        val page = publish("2")
        val activity = startAndStage()
        val main = activity.get()
        fun awayFor(minutes: Long) {
            activity.pause().stop()
            // backgroundAt is backdated by reflection, so the time away passes without waiting.
            MainActivity::class.java.getDeclaredField("backgroundAt").apply { isAccessible = true }
                .setLong(main, System.currentTimeMillis() - minutes * 60_000)
            activity.restart().resume()
        }
        awayFor(4)
        assertEquals(own, main.serve())
        SessionStore(app).onTrip = true
        awayFor(6)
        assertEquals(own, main.serve())
        SessionStore(app).onTrip = false
        // Loading about:blank first lets the last assertion prove that applying the bundle
        // reloaded the start URL.
        main.webView.loadUrl("about:blank")
        awayFor(6)
        assertEquals(page, main.serve())
        assertEquals(OriginMigrationBridge.HTTP_START, shadowOf(main.webView).lastLoadedUrl)
    }

    @Test fun bundleThatBootsStaysAndOneThatDoesNotIsRolledBackToThePrevious() {
        val v2 = publish("2")
        startAndStage()
        val booted = startMain().get()
        assertEquals(v2, booted.serve())
        booted.bridge<BundleUpdater>("JiroBundle").booted()
        // Twenty seconds passes the 15-second boot timeout; after booted(), nothing is rolled
        // back.
        idleFor(20)
        assertEquals(v2, booted.serve())

        val v3 = publish("3")
        startAndStage()
        // This start applies v3 and moves v2 to previous.
        val hung = startMain().get()
        assertEquals(v3, hung.serve())
        hung.webView.loadUrl("about:blank")
        idleFor(20)
        assertEquals(OriginMigrationBridge.HTTP_START, shadowOf(hung.webView).lastLoadedUrl)
        // v3 never calls booted(), so after the timeout v2 is restored and the page reloads at the
        // start URL.
        assertEquals(v2, hung.serve())
    }
}
