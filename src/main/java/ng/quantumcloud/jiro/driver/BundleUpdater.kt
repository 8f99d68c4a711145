package ng.quantumcloud.jiro.driver

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.webkit.WebViewAssetLoader
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream

/**
 * Over-the-air web bundles for one target, exposed to the page as `JiroBundle`.
 *
 * Bundles live under filesDir/bundles/<target>/ in the folders `active`, `staged` and
 * `previous`, each with its version in `<folder>.version` beside it. The version file is
 * written last, so a folder counts only once it is complete. Without an active bundle the
 * app's own assets are served.
 */
class BundleUpdater(private val context: Context, private val target: String) {

    private val root = File(context.filesDir, "bundles/$target")

    /** Cold start, before anything is shown: apply a bundle an earlier run staged, then check. */
    fun launch() {
        applyStaged()
        check()
    }

    /** Serves `/assets/` from the active bundle, else from the app's own assets. */
    fun loader(): WebViewAssetLoader {
        val handler = if (version(ACTIVE) != null)
            WebViewAssetLoader.InternalStoragePathHandler(context, File(root, ACTIVE))
        else
            WebViewAssetLoader.AssetsPathHandler(context)
        return WebViewAssetLoader.Builder()
            .setDomain(WebViewAssetLoader.DEFAULT_DOMAIN)
            .setHttpAllowed(true) // the start URL is the http origin until the migration
            .addPathHandler("/assets/", handler)
            .build()
    }

    /** A reload can't disturb the driver while not on a trip. */
    val safeToReload: Boolean get() = !SessionStore(context).onTrip

    fun hasStaged(): Boolean = version(STAGED) != null

    /** The staged bundle becomes the active one; the active one is kept as the previous. */
    @Synchronized
    fun applyStaged(): Boolean {
        if (!hasStaged()) return false
        drop(PREVIOUS)
        if (version(ACTIVE) != null && !move(ACTIVE, PREVIOUS)) return false
        return move(STAGED, ACTIVE)
    }

    /** Off the main thread: downloads and stages a bundle newer than the active and staged ones. */
    fun check() {
        worker.execute {
            try {
                val base = SessionStore(context).baseUrl
                val manifest = JSONObject(URL("$base/api/v1/bundles/$target").readText())
                val version = manifest.getString("version")
                if (version != version(ACTIVE) && version != version(STAGED)) {
                    stage(version, URL(manifest.getString("url")))
                }
            } catch (e: Exception) {
                Log.w(TAG, "check: ${e.message}")
            }
        }
    }

    /**
     * After each load the page must call [booted] in time; if it doesn't while an over-the-air
     * bundle is active, that bundle is dropped for the previous one (else the app's own assets)
     * and [onRollback] runs on the main thread.
     */
    fun watchBoot(onRollback: () -> Unit) {
        watchdog?.let(main::removeCallbacks)
        val w = Runnable {
            if (version(ACTIVE) == null) return@Runnable
            Log.w(TAG, "bundle ${version(ACTIVE)} did not boot; rolling back")
            synchronized(this) {
                drop(ACTIVE)
                if (version(PREVIOUS) != null) move(PREVIOUS, ACTIVE)
            }
            onRollback()
        }
        watchdog = w
        main.postDelayed(w, BOOT_TIMEOUT_MS)
    }

    /** JS: the page has booted. */
    @JavascriptInterface
    fun booted() {
        watchdog?.let(main::removeCallbacks)
    }

    private fun stage(version: String, zip: URL) {
        val dir = File(root, STAGED)
        synchronized(this) { drop(STAGED) }
        ZipInputStream(zip.openStream()).use { zin ->
            generateSequence { zin.nextEntry }.forEach { entry ->
                val file = File(dir, entry.name)
                if (entry.isDirectory) file.mkdirs()
                else {
                    file.parentFile?.mkdirs()
                    file.outputStream().use { zin.copyTo(it) }
                }
            }
        }
        File(root, "$STAGED.version").writeText(version)
    }

    private fun version(slot: String): String? =
        File(root, "$slot.version").takeIf { it.exists() }?.readText()

    private fun drop(slot: String) {
        File(root, "$slot.version").delete()
        File(root, slot).deleteRecursively()
    }

    private fun move(from: String, to: String): Boolean =
        File(root, from).renameTo(File(root, to)) &&
            File(root, "$from.version").renameTo(File(root, "$to.version"))

    companion object {
        private const val TAG = "JiroBundle"
        private const val ACTIVE = "active"
        private const val STAGED = "staged"
        private const val PREVIOUS = "previous"
        private const val BOOT_TIMEOUT_MS = 15_000L
        /** One worker for every check, so two checks never stage at once. */
        private val worker = Executors.newSingleThreadExecutor()
        private val main = Handler(Looper.getMainLooper())
        /** One watchdog per process: a newer load (or activity) replaces the pending one. */
        @Volatile private var watchdog: Runnable? = null
    }
}
