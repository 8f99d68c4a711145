/*
 * Drives the real activities under Robolectric against a local RidesBackend. It checks what each
 * page bridge and WebView client hands to Android: started intents, notifications, alarms, audio
 * mode, speech and permission prompts. Each test starts MainActivity afresh, and the backend is
 * closed after every test. Time moves only when a test idles the main looper, which is how splash
 * delays and posted JavaScript are reached. Permission prompts are answered one at a time through
 * answerPermission, which returns what was asked.
 */
package ng.quantumcloud.jiro.driver

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.widget.ImageView
import com.bumptech.glide.load.resource.gif.GifDrawable
import ng.quantumcloud.jiro.stubs.RidesBackend
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The app as Android starts it: SplashActivity, MainActivity and the bridges its WebView holds. */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val backend = RidesBackend()

    @Before fun setUp() {
        // Clears repeat suppression left by earlier tests, since pageAlertsPostDedupeAndClear
        // needs the first alert of each key to be posted.
        RideAlerts.resetCooldowns()
        SessionStore(app).baseUrl = backend.baseUrl // the bundle check at each start stays on this machine
    }

    @After fun stop() = backend.close()

    /**
     * Advances the paused main looper's clock, running every post delayed within that span.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test fun splashShowsAnimationSwallowsBackThenOpensMainWithExtrasAndData() {
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse("https://jiro.ng/ride/7")).putExtra("jiro_offer_id", "o7")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        val logo = splash.findViewById<ImageView>(R.id.splash_logo)
        // The GIF is decoded asynchronously, so the test waits instead of checking at once.
        await("the splash animation") { logo.drawable is GifDrawable }
        assertEquals(2, (logo.drawable as GifDrawable).frameCount)

        // Back on the splash screen does nothing: the activity is not finishing.
        @Suppress("DEPRECATION") splash.onBackPressed()
        assertFalse(splash.isFinishing)

        // Ten seconds of looper time covers the splash delay. Main then gets the launch intent's
        // extras and data, and the splash finishes.
        idleFor(10)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals("o7", next.getStringExtra("jiro_offer_id"))
        assertEquals(launch.data, next.data)
        assertTrue(splash.isFinishing)
    }

    @Test fun loadsStartUrlFromTheAppsOwnAssets() {
        val main = startMain().get()
        // With no over-the-air bundle active, the asset loader serves the packaged index.html at
        // the http start URL.
        assertEquals(OriginMigrationBridge.HTTP_START, shadowOf(main.webView).lastLoadedUrl)
        assertEquals(java.io.File("src/main/assets/index.html").readText(), main.serve())
    }

    @Test fun linksLeaveTheWebViewByScheme() {
        val main = startMain().get()
        val client = shadowOf(main.webView).webViewClient
        fun open(url: String) = client.shouldOverrideUrlLoading(main.webView, request(url))
        fun next() = shadowOf(main).nextStartedActivity

        // False lets the WebView load the https start itself; true means the app handed the link
        // to another activity.
        assertFalse(open(OriginMigrationBridge.HTTPS_START))
        assertTrue(open("https://rides.example/trips")) // another site, away from the bridges
        assertEquals("https://rides.example/trips", next().dataString)
        assertTrue(open("tel:+2348000000001"))
        assertEquals(Intent.ACTION_DIAL, next().action)
        assertTrue(open("mailto:help@jiro.ng"))
        assertEquals(Intent.ACTION_SENDTO, next().action)
        assertTrue(open("https://wa.me/2348000000001"))
        assertEquals("https://wa.me/2348000000001", next().dataString)
        // An intent: URL is opened as browsable with its component cleared, so the page cannot aim
        // it at a named component.
        assertTrue(open("intent://scan/#Intent;scheme=zxing;component=com.other/.Steal;end"))
        next().let {
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
            assertNull(it.component)
        }

        // Nothing installed opens whatsapp: or geo:, but a browser opens https.
        shadowOf(app).checkActivities(true)
        // After checkActivities(true), a start fails when no activity resolves it, so only this
        // https browser can receive links.
        val browser = ComponentName("com.browser", "com.browser.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        assertTrue(open("whatsapp://send?phone=2348000000001&text=hi there"))
        // whatsapp: with nothing to handle it is rewritten to a wa.me https link, with the space
        // in the text encoded as %20.
        assertEquals("https://wa.me/2348000000001?text=hi%20there", next().dataString)
        assertTrue(open("geo:6.45,3.39"))
        // geo: has no handler and no fallback, so a toast is shown.
        assertEquals("No app on this phone can open that", ShadowToast.getTextOfLatestToast())

        var cancelled = false
        client.onReceivedSslError(main.webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://rides.example"))
        // TLS errors cancel the load instead of proceeding.
        assertTrue(cancelled)
    }

    @Test fun fileInputOpensPickerThenCameraOnceGranted() {
        val main = startMain().get()
        // Three answers clear the startup prompts (notifications, fine and background location)
        // before the file chooser is tested.
        main.answerPermission()
        main.answerPermission()
        main.answerPermission()
        val chrome = shadowOf(main.webView).webChromeClient
        var picked: Array<Uri>? = null
        chrome.onShowFileChooser(main.webView, { picked = it }, null)
        val chooser = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.action)
        // Camera is not granted yet, so the first chooser has no camera option and asks for CAMERA
        // instead.
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        assertEquals(listOf(Manifest.permission.CAMERA), main.answerPermission())
        val file = Uri.parse("content://media/picked/1")
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked)

        chrome.onShowFileChooser(main.webView, { picked = it }, null)
        val withCamera = shadowOf(main).nextStartedActivityForResult.intent
        val camera = withCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("ng.quantumcloud.jiro.driver.fileprovider", output.authority)
        // Once camera is granted, the chooser offers a capture whose output is a FileProvider URI
        // under /images/.
        assertTrue(output.path!!.startsWith("/images/"))
    }

    @Test fun asksPermissionsOneAfterAnotherAndGrantsPageRequestsAfterTheOs() {
        val main = startMain().get()
        // Prompts come one at a time in a fixed order, and denying notifications does not stop the
        // next one.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), main.answerPermission(grant = false))
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), main.answerPermission())
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), main.answerPermission())

        val chrome = shadowOf(main.webView).webChromeClient
        val call = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(call)
        idle()
        assertEquals(listOf(Manifest.permission.CAMERA), main.answerPermission())
        // A video-and-audio request stays unanswered until both OS permissions are granted, then
        // gets every resource it asked for.
        assertNull(call.granted)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), main.answerPermission())
        assertEquals(call.resources.toSet(), call.granted?.toSet())
        val mic = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(mic)
        idle()
        // With the microphone already granted, an audio-only request is granted without another
        // prompt.
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), mic.granted)

        var allowed: Boolean? = null
        // Geolocation is allowed for the appassets origin.
        chrome.onGeolocationPermissionsShowPrompt("http://appassets.androidplatform.net") { _, allow, _ -> allowed = allow }
        assertEquals(true, allowed)
    }

    @Test fun backGoesThroughWebHistoryThenToTheBackground() {
        val main = startMain().get()
        shadowOf(main.webView).setCanGoBack(true)
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(main.webView).goBackInvocations)
        // Back with web history goes back one page and keeps the task in front; without history
        // the task moves to the background instead of finishing.
        assertFalse(shadowOf(main).isTaskMovedToBack)

        shadowOf(main.webView).setCanGoBack(false)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(main).isTaskMovedToBack)
    }

    @Test fun originMigrationKeepsSessionsAndStaysOnHttps() {
        val main = startMain().get()
        val migrate = main.bridge<OriginMigrationBridge>("JiroMigrate")
        migrate.save("""{"sessions":["s1"]}""")
        idle()
        // save reloads at the https start; take hands the saved sessions over once, then returns
        // an empty string.
        assertEquals(OriginMigrationBridge.HTTPS_START, shadowOf(main.webView).lastLoadedUrl)
        assertEquals("""{"sessions":["s1"]}""", migrate.take())
        assertEquals("", migrate.take())
        // A later fresh start goes straight to the https origin.
        assertEquals(OriginMigrationBridge.HTTPS_START, shadowOf(startMain().get().webView).lastLoadedUrl)
    }

    @Test fun socialSignInAnswersThatItIsNotConfigured() {
        val main = startMain().get()
        main.bridge<JiroAuthBridge>("JiroAuth").signIn("google", "nonce-1")
        idle()
        val js = shadowOf(main.webView).lastEvaluatedJavascript
        // The answer comes through JavaScript evaluated in the WebView, so the test idles before
        // reading it.
        assertTrue(js, js.startsWith("onSocialAuthResult("))
        val result = JSONObject(js.removePrefix("onSocialAuthResult(").removeSuffix(")"))
        assertFalse(result.getBoolean("ok"))
        assertEquals("social_auth_not_configured", result.getString("error"))
    }

    @Test fun pageAlertsPostDedupeAndClear() {
        val alerts = startMain().get().bridge<AlertBridge>("JiroAlerts")
        alerts.rideOffer("o1", "New offer", "Lekki to VI")
        alerts.rideOffer("o1", "Repeat offer", "Lekki to VI")
        // The repeat offer with the same id keeps the first title.
        assertEquals("New offer", title(RideAlerts.NOTIF_ID_OFFER))
        alerts.clearOffer()
        assertNull(notification(RideAlerts.NOTIF_ID_OFFER))

        alerts.chatMessage("r1", "Ada", "At the gate")
        assertEquals("Ada", title(RideAlerts.NOTIF_ID_CHAT))
        alerts.incomingCall("r1", "Ada")
        assertEquals("Ada is calling", notification(RideAlerts.NOTIF_ID_CALL)!!.extras.getString("android.text"))
        alerts.stopIncomingCall()
        assertNull(notification(RideAlerts.NOTIF_ID_CALL))

        alerts.tripAlert("arrived", "Rider is here", "")
        alerts.tripAlert("arrived", "Rider is here again", "")
        // A repeated trip alert key also keeps the first notification.
        assertEquals("Rider is here", title(RideAlerts.NOTIF_ID_GENERAL))
    }

    @Test fun remindersFireAsTripAlertsAndCancelByTag() {
        val alerts = startMain().get().bridge<AlertBridge>("JiroAlerts")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val at = System.currentTimeMillis() + 60_000
        alerts.scheduleReminder(at, "Pickup soon", "Head to Lekki", "pickup-1")
        // Scheduling sets exactly one alarm at the given time; firing its PendingIntent posts a
        // general trip alert with the reminder's title.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(at, alarm.triggerAtTime)
        alarm.operation!!.send()
        idle()
        assertEquals("Pickup soon", title(RideAlerts.NOTIF_ID_GENERAL))

        alerts.cancelReminder("pickup-1")
        // Cancelling by the same tag removes the alarm.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun voiceSpeaksStopsAndIsReleasedWithTheActivity() {
        val activity = startMain()
        val voice = activity.get().bridge<VoiceBridge>("JiroVoice")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        voice.speak("Turn left")
        assertEquals("Turn left", tts.lastSpokenText)
        // QUEUE_FLUSH means a new phrase cuts off the one being spoken.
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
        voice.stop()
        assertTrue(tts.isStopped)
        activity.pause().stop().destroy()
        // Destroying the activity shuts the engine down through VoiceBridge.shutdown.
        assertTrue(tts.isShutdown)
    }

    @Test fun callAudioSwitchesModeAndSpeaker() {
        val main = startMain().get()
        val audio = main.bridge<CallAudioBridge>("JiroAudio")
        val manager = app.getSystemService(AudioManager::class.java)
        main.bridge<AlertBridge>("JiroAlerts").incomingCall("r2", "Ada")
        audio.startCall()
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager.mode)
        // startCall also removes the ringing incoming-call notification.
        assertNull(notification(RideAlerts.NOTIF_ID_CALL))
        @Suppress("DEPRECATION") run {
            audio.setSpeaker(true)
            assertTrue(manager.isSpeakerphoneOn)
            audio.endCall()
            assertFalse(manager.isSpeakerphoneOn)
        }
        assertEquals(AudioManager.MODE_NORMAL, manager.mode)
    }

    @Test fun pageReadsTheIdsOfATappedAlert() {
        RideAlerts.chatMessage(app, "ride-7", "Ada", "At the gate")
        // The notification's tap intent is replayed through the splash into Main, as a user tap
        // would be.
        val tap = shadowOf(notification(RideAlerts.NOTIF_ID_CHAT)!!.contentIntent).savedIntent
        val splash = Robolectric.buildActivity(SplashActivity::class.java, tap).setup().get()
        idleFor(10)
        val main = startMain(shadowOf(splash).nextStartedActivity).get()
        val data = JSONObject(main.bridge<WebAppInterface>("AndroidInterface").launchData())
        assertEquals("ride-7", data.getString("jiro_chat_ride_id"))
        // launchData includes only the keys the intent carries, so the offer id is absent.
        assertFalse(data.has("jiro_offer_id"))
    }

    @Test fun openingTheAppStopsAnIncomingCall() {
        RideAlerts.incomingCall(app, "r3", "Ada")
        assertNotNull(notification(RideAlerts.NOTIF_ID_CALL))
        startMain()
        // Just starting MainActivity clears a ringing call alert.
        assertNull(notification(RideAlerts.NOTIF_ID_CALL))
    }

    /** A page's getUserMedia request as the WebView hands it over. */
    private class PageRequest(private vararg val resources: String) : PermissionRequest() {
        /**
         * Null until the request is answered; deny records an empty list, so null shows no answer
         * has been given yet.
         */
        var granted: List<String>? = null
        override fun getOrigin(): Uri = Uri.parse(OriginMigrationBridge.HTTP_START)
        override fun getResources() = arrayOf(*resources)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { granted = emptyList() }
    }
}
