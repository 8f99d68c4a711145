package ng.quantumcloud.jiro.driver

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.webkit.UserAgentMetadata
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewFeature
import java.io.File

/**
 * WebView shell for the driver web app.
 *
 * The web app's assets are served by the native [BundleUpdater]: the WebView's
 * asset loader is the updater's active bundle, and a staged bundle is applied
 * after the app has been in the background long enough.
 */
class MainActivity : AppCompatActivity() {

    private val TAG = "JiroWebView"
    private lateinit var webView: WebView

    private var pendingCameraUri: android.net.Uri? = null
    private var filePathCallback: ValueCallback<Array<android.net.Uri>>? = null
    /** Native OTA bundle updater for the Driver target (see [BundleUpdater]). */
    private lateinit var bundles: BundleUpdater

    /**
     * True while the Activity is in the foreground. Written on the main thread and
     * read from other threads, hence `@Volatile`.
     */
    companion object {
        @JvmStatic @Volatile var inForeground: Boolean = false
    }

    // How long the app must have been in the background before a staged bundle is
    // applied on the next start.
    private val AUTO_RECLAIM_THRESHOLD_MS = 5 * 60 * 1000L
    /** Epoch millis of the last onStop. */
    private var backgroundAt: Long = 0L

    override fun onResume() {
        super.onResume()
        inForeground = true
        // Stop any incoming-ride alert once the driver opens the app.
        RideAlerts.stopIncomingCall(this)
    }
    override fun onPause() { inForeground = false; super.onPause() }

    override fun onStart() {
        super.onStart()
        if (!::bundles.isInitialized) return // onCreate not done yet (first onStart)
        val backgrounded = backgroundAt > 0L &&
            System.currentTimeMillis() - backgroundAt >= AUTO_RECLAIM_THRESHOLD_MS
        // After a long enough absence, apply a staged bundle when the updater says
        // reloading is safe.
        if (backgrounded && bundles.safeToReload && bundles.hasStaged()) {
            if (bundles.applyStaged()) loadBundle()
        }
        bundles.check()
    }

    override fun onStop() {
        backgroundAt = System.currentTimeMillis()
        super.onStop()
    }

    /** Point the WebView at the updater's active bundle and load the start URL. */
    private fun loadBundle() {
        assets = bundles.loader()
        webView.loadUrl(OriginMigrationBridge.startUrl(this))
        bundles.watchBoot { loadBundle() }
    }

    /** Voice bridge exposed to the web app as `JiroVoice`. */
    private val voice by lazy { VoiceBridge(this) }
    private lateinit var assets: androidx.webkit.WebViewAssetLoader
    // WebView permission requests held until the OS permission dialog resolves,
    // then granted or denied.
    private var pendingMicRequest: PermissionRequest? = null
    private var pendingCamRequest: PermissionRequest? = null

    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val picked = result.data?.data
        // A camera shot writes to pendingCameraUri (EXTRA_OUTPUT) and may come back
        // with null data — use that URI when it has content.
        val shot = pendingCameraUri
            ?.takeIf { runCatching { contentResolver.openInputStream(it)?.use { s -> s.available() > 0 } == true }.getOrDefault(false) }
        val uri = if (result.resultCode == Activity.RESULT_OK) (picked ?: shot) else null
        filePathCallback?.onReceiveValue(uri?.let { arrayOf(it) })
        filePathCallback = null; pendingCameraUri = null
    }

    // Ask for the camera permission if missing. Until it is granted the chooser
    // has no camera target and falls back to a plain file pick.
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { } // result read at chooser-build time via the permission check below

    private fun cameraIntent(): Intent? {
        val has = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        if (!has) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return null // camera becomes available on the next pick
        }
        val imgDir = File(cacheDir, "images").apply { mkdirs() }
        val file = File(imgDir, "cam_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        pendingCameraUri = uri
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private val micPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        pendingMicRequest?.let { if (granted) grantMedia(it) else it.deny() }
        pendingMicRequest = null
    }
    private val camPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        pendingCamRequest?.let { if (granted) grantCamera(it) else it.deny() }
        pendingCamRequest = null
    }

    // A video call asks for the camera and the microphone together: once the camera is granted,
    // the microphone is granted with it, after its own OS grant.
    private fun grantCamera(request: PermissionRequest) {
        if (request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        ) { pendingMicRequest = request; micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO) }
        else grantMedia(request)
    }

    /** Grants the camera and microphone that the page asked for, once the OS has granted them. */
    private fun grantMedia(request: PermissionRequest) = request.grant(request.resources.filter {
        it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
    }.toTypedArray())

    private val fineLocationLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) maybeRequestBackgroundLocation()
    }

    private val backgroundLocationLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* nothing to do on denial */ }

    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { requestLocationPermissions() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_main)
        setupWebView()
        requestStartupPermissions()
        onBackPressedDispatcher.addCallback(this) {
            if (webView.canGoBack()) webView.goBack()
            else moveTaskToBack(true) // keep the process alive
        }
    }

    override fun onDestroy() {
        WebBridge.detach()
        voice.shutdown()
        super.onDestroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView = findViewById(R.id.webView)
        // Remote debugging only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isVerticalScrollBarEnabled = false

        // Don't send the X-Requested-With header (the package name) with requests.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.REQUESTED_WITH_HEADER_ALLOW_LIST)) {
            WebSettingsCompat.setRequestedWithHeaderOriginAllowList(webView.settings, emptySet())
        }

        // Report Chrome brands in the User-Agent Client Hints
        // (Sec-CH-UA* headers + navigator.userAgentData).
        if (WebViewFeature.isFeatureSupported(WebViewFeature.USER_AGENT_METADATA)) {
            val brands = listOf(
                UserAgentMetadata.BrandVersion.Builder().setBrand("Chromium").setMajorVersion("148").setFullVersion("148.0.0.0").build(),
                UserAgentMetadata.BrandVersion.Builder().setBrand("Google Chrome").setMajorVersion("148").setFullVersion("148.0.0.0").build(),
                UserAgentMetadata.BrandVersion.Builder().setBrand("Not/A)Brand").setMajorVersion("99").setFullVersion("99.0.0.0").build(),
            )
            val metadata = UserAgentMetadata.Builder()
                .setBrandVersionList(brands)
                .setMobile(true)
                .setPlatform("Android")
                .build()
            WebSettingsCompat.setUserAgentMetadata(webView.settings, metadata)
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            userAgentString = "JiroDriver/0.1"
            setGeolocationEnabled(true)

            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.addJavascriptInterface(LocationBridge(this), "JiroLocation")
        webView.addJavascriptInterface(CallAudioBridge(this), "JiroAudio")
        webView.addJavascriptInterface(voice, "JiroVoice")
        // Native origin migration bridge.
        webView.addJavascriptInterface(OriginMigrationBridge(this, webView), "JiroMigrate")
        webView.addJavascriptInterface(WebAppInterface(this), "AndroidInterface")
        webView.addJavascriptInterface(JiroAuthBridge(this), "JiroAuth")
        // Notification alert bridge
        webView.addJavascriptInterface(AlertBridge(this), "JiroAlerts")
        // OTA bundle updater (Driver): its JS bridge is attached before the first load
        // so the web app can reach it as soon as it boots. See BundleUpdater.
        bundles = BundleUpdater(this, "driver").also { it.launch() }
        webView.addJavascriptInterface(bundles, "JiroBundle")
        assets = bundles.loader() // active bundle

        webView.webViewClient = object : WebViewClientCompat() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? = assets.shouldInterceptRequest(request.url)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                val scheme = url.scheme ?: return false
                // tel: → dial via the OS dialer. http/https of the app's own origin load in
                // place; anything else is handed off to the OS.
                if (scheme == "tel") {
                    runCatching { startActivity(Intent(Intent.ACTION_DIAL, url)) }
                    return true
                }
                if (scheme == "http" || scheme == "https") {
                    if (url.host == androidx.webkit.WebViewAssetLoader.DEFAULT_DOMAIN) return false // load in the WebView
                    // WhatsApp web links (to WhatsApp through its app links) and other sites, else browser.
                    return openOutside(url, null)
                }
                if (scheme == "mailto") {
                    return openOutside(url, null, Intent.ACTION_SENDTO)
                }
                if (scheme == "whatsapp") {
                    // whatsapp:// links carry the phone in the phone= query; fall back to wa.me.
                    val phone = url.getQueryParameter("phone").orEmpty()
                    val text = url.getQueryParameter("text")
                    val fb = android.net.Uri.parse("https://wa.me/" + phone + if (text != null) "?text=" + android.net.Uri.encode(text) else "")
                    return openOutside(url, fb)
                }
                if (scheme == "intent") {
                    return try {
                        val intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME)
                        // Resolve like a browser link: only browsable activities, no
                        // explicit component or selector taken from the page.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        true
                    } catch (_: Throwable) {
                        val fb = runCatching { Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url") }
                            .getOrNull()?.let { android.net.Uri.parse(it) }
                        openOutside(url, fb)
                    }
                }
                // Any other scheme (sms:, geo:, market:, ...) — hand off natively, or
                // show a toast if nothing can open it. Never throw into the WebView.
                return openOutside(url, null)
            }

            private fun openOutside(
                url: android.net.Uri,
                fallback: android.net.Uri?,
                action: String = Intent.ACTION_VIEW
            ): Boolean {
                val handled = runCatching {
                    startActivity(Intent(action, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.isSuccess
                if (handled) return true
                if (fallback != null) {
                    val fb = runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW, fallback).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }.isSuccess
                    if (fb) return true
                }
                android.widget.Toast.makeText(this@MainActivity, "No app on this phone can open that", android.widget.Toast.LENGTH_SHORT).show()
                return true // consume; do not navigate the WebView
            }

            override fun onReceivedSslError(view: WebView, handler: android.webkit.SslErrorHandler, error: android.net.http.SslError) {
                handler.cancel()
                android.widget.Toast.makeText(this@MainActivity, "SSL error", android.widget.Toast.LENGTH_SHORT).show()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // getUserMedia permissions (mic + cam). The WebView does not prompt on its
            // own — the host must grant the PermissionRequest after the OS grant.
            override fun onPermissionRequest(request: PermissionRequest) {
                val wantsMic = request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                val wantsCam = request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                if (!wantsMic && !wantsCam) { request.deny(); return }
                runOnUiThread {
                    if (wantsCam) {
                        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                            grantCamera(request)
                        else { pendingCamRequest = request; camPermissionLauncher.launch(Manifest.permission.CAMERA) }
                    } else {
                        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                            request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                        else { pendingMicRequest = request; micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO) }
                    }
                }
            }
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: android.webkit.GeolocationPermissions.Callback) {
                val granted = ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                if (!granted) fineLocationLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                callback.invoke(origin, granted, false)
            }

            override fun onConsoleMessage(m: android.webkit.ConsoleMessage?): Boolean {
                if (m != null) Log.d(TAG, "[${m.sourceId()}:${m.lineNumber()}] ${m.message()}")
                return true
            }

            override fun onShowFileChooser(
                wv: WebView?,
                cb: ValueCallback<Array<android.net.Uri>>?,
                params: FileChooserParams?
            ): Boolean {
                filePathCallback?.onReceiveValue(null); filePathCallback = cb
                val accepts = params?.acceptTypes?.filter { it.isNotBlank() }?.toTypedArray()
                val imagesOnly = accepts != null && accepts.all { it.startsWith("image") }
                val camera = cameraIntent() // null if permission not yet granted
                // File picker limited to the accepted MIME types (image/* + pdf by default).
                val pick = Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = if (imagesOnly) "image/*" else "*/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                    putExtra(Intent.EXTRA_MIME_TYPES, if (accepts.isNullOrEmpty()) arrayOf("image/*", "application/pdf") else accepts)
                }
                // Capture attribute → launch the camera directly (no chooser). Otherwise,
                // or if the camera isn't available yet, show a chooser.
                val intent = if (params?.isCaptureEnabled == true && camera != null) camera else {
                    Intent.createChooser(pick, "Add a photo").apply {
                        // Offer the camera alongside the picker.
                        if (camera != null) putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
                    }
                }
                // If nothing can be launched, resolve the pending callback to null right
                // away so the <input> isn't left hanging and can be retried.
                runCatching { fileChooserLauncher.launch(intent) }.onFailure {
                    cb?.onReceiveValue(null)
                    filePathCallback = null
                    pendingCameraUri = null
                }
                return true
            }
        }

        WebBridge.attach(webView)
        webView.loadUrl(OriginMigrationBridge.startUrl(this))
        bundles.watchBoot { loadBundle() }
    }


    private fun requestStartupPermissions() {
        // 1) Notifications (API 33+). Android cancels a second request while one is pending,
        //    so location is asked once this one is answered.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                return
            }
        }
        requestLocationPermissions()
    }

    private fun requestLocationPermissions() {
        // 2) Foreground location first, then Android 10+ background location.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            fineLocationLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            maybeRequestBackgroundLocation()
        }
    }

    /**
     * After foreground precise location is granted, ask for background location
     * so location keeps working after leaving the app.
     */
    private fun maybeRequestBackgroundLocation() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) return // pre-Android 10 covered by ACCESS_FINE_LOCATION
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
    }
}
