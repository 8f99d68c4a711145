package ng.quantumcloud.jiro.driver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Fires a one-shot reminder at its scheduled time via AlarmManager.
 *
 * The payload (`tag`, `title`, `body`) travels on the Intent extras and is posted
 * through `RideAlerts.tripAlert`.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Defaults apply when extras are missing, for example on an intent built without them.
        val tag = intent.getStringExtra("tag") ?: "reminder"
        val title = intent.getStringExtra("title") ?: "Jiro"
        val body = intent.getStringExtra("body") ?: ""
        RideAlerts.tripAlert(context, tag, title, body, 0L)
    }

    companion object {
        /**
         * The request code comes from the tag's hash, so one tag maps to one alarm; rescheduling
         * with the same tag replaces the earlier one, and different tags with equal hashes would
         * share a slot.
         */
        private fun pending(context: Context, tag: String, title: String = "", body: String = ""): PendingIntent {
            val i = Intent(context, ReminderReceiver::class.java)
                .putExtra("title", title).putExtra("body", body).putExtra("tag", tag)
            return PendingIntent.getBroadcast(
                context, tag.hashCode(), i,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        /** Arm a one-shot reminder. No-op if `atMs` is already past. */
        fun schedule(context: Context, atMs: Long, title: String, body: String, tag: String) {
            // A time that has already passed is ignored rather than firing at once.
            if (atMs <= System.currentTimeMillis()) return
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // setAndAllowWhileIdle can still fire in Doze, but its timing may be inexact.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pending(context, tag, title, body))
        }

        /** Cancel an armed reminder by tag. */
        fun cancel(context: Context, tag: String) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Cancelling only needs a matching request code and intent; the extras do not take
            // part in the match, so empty title and body still cancel.
            am.cancel(pending(context, tag))
        }
    }
}
