/*
 * Helpers shared by the driver tests under Robolectric: the application, running the main looper,
 * polling for work done on other threads, launching MainActivity and reaching its WebView, fake
 * page requests, posted notifications and answered permission dialogs.
 */
package ng.quantumcloud.jiro.driver

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * A getter, so each use reads the current test's application.
 */
val app get() = RuntimeEnvironment.getApplication()

/**
 * Runs only tasks that are already due; the looper clock doesn't move.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds, for work that other threads finish. */
fun await(what: String, done: () -> Boolean) {
    // Polls every 20 ms for up to 10 s, idling first so that main-thread callbacks land before
    // each check.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

fun startMain(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

val MainActivity.webView: WebView get() = findViewById(R.id.webView)

/** A bridge object as MainActivity registered it on its WebView. */
fun <T> MainActivity.bridge(name: String): T {
    // The cast is erased, so a wrong T fails where the caller uses the value, not here.
    @Suppress("UNCHECKED_CAST")
    return shadowOf(webView).getJavascriptInterface(name) as T
}

fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** What the activity's WebView client serves for [url], as text. */
fun MainActivity.serve(url: String = OriginMigrationBridge.HTTP_START): String? =
    shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request(url))
        ?.data?.bufferedReader()?.use { it.readText() }

fun notification(id: Int) =
    shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

/**
 * android.title is the key of Notification.EXTRA_TITLE. The result is null when nothing is posted
 * under id.
 */
fun title(id: Int) = notification(id)?.extras?.getString("android.title")

/** Answers the activity's newest OS permission dialog as the user would; returns what it asked. */
fun Activity.answerPermission(grant: Boolean = true): List<String> {
    val asked = shadowOf(this).nextStartedActivityForResult.intent
    val names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    // Granting before the result makes permission checks agree with what the callback reports.
    if (grant) shadowOf(app).grantPermissions(*names)
    val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    shadowOf(this).receiveResult(asked, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
    return names.toList()
}
