/*
 * Passes each page call straight to RideAlerts or ReminderReceiver with the context it was built
 * with. The bridge keeps no state of its own, so repeat suppression, clearing and alarm
 * bookkeeping all happen in those objects.
 */
package ng.quantumcloud.jiro.driver

import android.content.Context
import android.webkit.JavascriptInterface

/** Page bridge (`JiroAlerts`) to the native ride alerts and reminders. */
class AlertBridge(private val context: Context) {

    /**
     * A second call with the same offerId leaves the first alert as posted, as AppTest checks;
     * clearOffer removes it.
     */
    @JavascriptInterface
    fun rideOffer(offerId: String, title: String, text: String) {
        RideAlerts.rideOffer(context, offerId, title, text)
    }

    @JavascriptInterface
    fun clearOffer() = RideAlerts.clearOffer(context)

    @JavascriptInterface
    fun chatMessage(rideId: String, title: String, text: String) =
        RideAlerts.chatMessage(context, rideId, title, text)

    @JavascriptInterface
    fun incomingCall(rideId: String, callerName: String) =
        RideAlerts.incomingCall(context, rideId, callerName)

    @JavascriptInterface
    fun stopIncomingCall() = RideAlerts.stopIncomingCall(context)

    /**
     * Like rideOffer, a repeated key keeps the alert already posted instead of replacing its text.
     */
    @JavascriptInterface
    fun tripAlert(key: String, title: String, text: String) {
        RideAlerts.tripAlert(context, key, title, text)
    }

    @JavascriptInterface
    fun scheduleReminder(atMs: Long, title: String, body: String, tag: String) =
        ReminderReceiver.schedule(context, atMs, title, body, tag)

    @JavascriptInterface
    fun cancelReminder(tag: String) = ReminderReceiver.cancel(context, tag)
}
