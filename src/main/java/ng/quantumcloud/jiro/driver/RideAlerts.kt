/*
 * Posts ride-related notifications on one shared channel and pairs each with a vibration and, for
 * offers and trip alerts, a short tone played on a background thread. Each public alert method
 * follows the same path: an optional cooldown check on a prefixed key, then ensureChannel, then it
 * builds and posts under a fixed notification id, then it vibrates and sounds. Because the ids are
 * fixed, a new alert of one kind replaces the previous one of that kind. The cooldown map and the
 * call ringtone are shared object state, and incomingCall must be paired with stopIncomingCall to
 * silence the loop and remove the ongoing notification.
 */
package ng.quantumcloud.jiro.driver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import androidx.core.app.NotificationCompat

/**
 * Attention layer for ride events: heads-up notifications on a single
 * high-importance channel, vibration waveforms, short tone cues and a
 * per-key cooldown so the same offer or trip event doesn't alert twice.
 */
object RideAlerts {

    /**
     * Every notification here is posted on this channel id, so its importance and settings govern
     * all four notification kinds.
     */
    const val CHANNEL_ALERTS = "jiro_alert_channel"
    /**
     * Fixed per-kind ids: posting again with the same id replaces the shown notification, and
     * clearOffer and stopIncomingCall cancel by these ids.
     */
    const val NOTIF_ID_OFFER = 2001
    const val NOTIF_ID_GENERAL = 2002
    const val NOTIF_ID_CHAT = 2003
    const val NOTIF_ID_CALL = 2004

    private const val TAG = "JiroAlerts"
    /**
     * Default suppression window: a repeat of the same key within 20 s of its last allowed alert
     * is dropped.
     */
    private const val DEFAULT_COOLDOWN_MS = 20_000L

    // ── Incoming call ───────────────────────────────────────────────────────
    // Looping system ringtone for an incoming call, kept so it can be stopped.
    private var callRingtone: Ringtone? = null

    /** Last alert time per key, for cooldown dedup. */
    private val lastAlertAt = HashMap<String, Long>()

    /** Create (or update) the shared high-importance channel. Idempotent. */
    fun ensureChannel(ctx: Context) {
        // Channels exist only from API 26, so on older devices the builder's priority decides how
        // intrusive each notification is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(
            CHANNEL_ALERTS,
            "Ride offers & alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Incoming ride offers and trip alerts"
            // Vibration is driven explicitly via vibrateAlarm.
            enableVibration(false)
            setBypassDnd(false)
        }
        // Creating a channel that already exists only updates its name and description; the
        // importance set at first creation stays.
        nm.createNotificationChannel(ch)
    }

    // ── Ride offer (full-screen, sound + vibration) ─────────────────────────

    /**
     * Call when a ride offer arrives. Returns false (and does nothing) if this
     * offer was already alerted inside the cooldown window — the dedupe guard.
     */
    fun rideOffer(
        ctx: Context,
        offerId: String,
        title: String = "New ride offer",
        text: String = "Tap to view",
        cooldownMs: Long = DEFAULT_COOLDOWN_MS
    ): Boolean {
        // The key is namespaced with "offer:" so a trip key with the same text keeps a separate
        // cooldown.
        if (onCooldown("offer:$offerId", cooldownMs)) {
            Log.d(TAG, "offer $offerId suppressed by cooldown")
            return false
        }
        ensureChannel(ctx)
        val nm = ctx.getSystemService(NotificationManager::class.java)

        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.apply {
            // SINGLE_TOP reuses a running top activity, which then gets the extra through
            // onNewIntent instead of a fresh create.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("jiro_offer_id", offerId)
        }
        // A request code taken from the offer id gives each offer its own PendingIntent, and
        // FLAG_UPDATE_CURRENT rewrites the extras when the same offer is posted again.
        val pi = PendingIntent.getActivity(
            ctx, offerId.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The same PendingIntent serves both the tap and the full-screen launch.
        val b = NotificationCompat.Builder(ctx, CHANNEL_ALERTS)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notif)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(pi)
            .setAutoCancel(true)
            // Full-screen intent, like an incoming call.
            .setFullScreenIntent(pi, true)

        // Posted under the fixed offer id, so a newer offer replaces the previous one on screen
        // even though each offer has its own cooldown key.
        nm.notify(NOTIF_ID_OFFER, b.build())
        vibrateOffer(ctx)
        // Returns at once because the tone plays on its own thread.
        playOfferTone()
        return true
    }

    // ── Chat message ────────────────────────────────────────────────────────
    fun chatMessage(ctx: Context, rideId: String, title: String, text: String) {
        ensureChannel(ctx)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("jiro_chat_ride_id", rideId)
        }
        // The "chat:" prefix keeps this request code apart from the offer and call codes built
        // from the same id text.
        val pi = PendingIntent.getActivity(
            ctx, "chat:$rideId".hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val b = NotificationCompat.Builder(ctx, CHANNEL_ALERTS)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(R.drawable.ic_notif)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pi)
            .setAutoCancel(true)
        // There is one chat notification slot, so a message for another ride replaces the current
        // one.
        nm.notify(NOTIF_ID_CHAT, b.build())
        // There is no cooldown here, so every message buzzes.
        vibrateTrip(ctx)
    }

    // ── Incoming call ───────────────────────────────────────────────────────
    // Ongoing full-screen notification plus a looping ringtone; the user
    // answers by opening the app.
    fun incomingCall(ctx: Context, rideId: String, callerName: String) {
        ensureChannel(ctx)
        val nm = ctx.getSystemService(NotificationManager::class.java)

        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("jiro_call_ride_id", rideId)
        }
        val pi = PendingIntent.getActivity(
            ctx, "call:$rideId".hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Ongoing and without auto-cancel, so it stays until stopIncomingCall cancels
        // NOTIF_ID_CALL; PRIORITY_MAX ranks it above offers on pre-26 devices.
        val b = NotificationCompat.Builder(ctx, CHANNEL_ALERTS)
            .setContentTitle("Incoming Jiro call")
            .setContentText("$callerName is calling")
            .setSmallIcon(R.drawable.ic_notif)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)

        nm.notify(NOTIF_ID_CALL, b.build())

        // Looping system ringtone, stopped by stopIncomingCall.
        runCatching {
            // Any ringtone from an earlier call is stopped first, otherwise its reference would be
            // overwritten while it is still ringing.
            callRingtone?.stop()
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            // If no ringtone resolves, the field becomes null and only the vibration remains; any
            // exception is swallowed by the surrounding runCatching.
            callRingtone = RingtoneManager.getRingtone(ctx, uri)?.apply {
                // Looping exists only from API 28, so on older devices the ringtone plays through
                // once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                play()
            }
        }
        vibrateOffer(ctx) // same pattern as a new offer
    }

    fun stopIncomingCall(ctx: Context) {
        runCatching { callRingtone?.stop() }
        // Cleared even when stop threw, so a later call starts fresh.
        callRingtone = null
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.cancel(NOTIF_ID_CALL)
    }

    /** Dismiss the full-screen offer notification. */
    fun clearOffer(ctx: Context) {
        runCatching {
            // Only the notification is removed; a vibration or tone already running carries on.
            ctx.getSystemService(NotificationManager::class.java).cancel(NOTIF_ID_OFFER)
        }
    }

    // ── Trip state alert (softer buzz) ──────────────────────────────────────

    fun tripAlert(
        ctx: Context,
        key: String,
        title: String,
        text: String,
        cooldownMs: Long = DEFAULT_COOLDOWN_MS
    ): Boolean {
        // Uses the same cooldown as offers but under a "trip:" key; a suppressed call posts
        // nothing and returns false.
        if (onCooldown("trip:$key", cooldownMs)) return false
        ensureChannel(ctx)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val b = NotificationCompat.Builder(ctx, CHANNEL_ALERTS)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notif)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
        // Every trip alert shares one id, so alerts with different keys still replace each other
        // on screen.
        nm.notify(NOTIF_ID_GENERAL, b.build())
        vibrateTrip(ctx)
        playTripTone()
        return true
    }

    // ── Waveforms ───────────────────────────────────────────────────────────

    fun vibrateOffer(ctx: Context) =
        vibrateAlarm(ctx, longArrayOf(0, 500, 150, 500, 150, 500), intArrayOf(0, 255, 0, 255, 0, 255))

    /**
     * Timings alternate off and on in ms and pair index for index with the amplitudes. The offer
     * pattern is three 500 ms full-strength (255) pulses with 150 ms gaps, 1950 ms in all. The
     * trip pattern is two 300 ms pulses at 200 with a 200 ms gap, 800 ms in all. A repeat index of
     * -1 plays the pattern once.
     */
    fun vibrateTrip(ctx: Context) =
        vibrateAlarm(ctx, longArrayOf(0, 300, 200, 300), intArrayOf(0, 200, 0, 200))

    @Suppress("DEPRECATION")
    fun vibrateAlarm(ctx: Context, timings: LongArray, amplitudes: IntArray) {
        try {
            val vib = vibrator(ctx) ?: return
            if (!vib.hasVibrator()) return
            // There are three API tiers: 33+ tags the waveform as an alarm through
            // VibrationAttributes, 26–32 uses AudioAttributes with a waveform, and older devices
            // use the raw timing array and ignore the amplitudes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Classed as an alarm vibration.
                val attrs = VibrationAttributes.Builder()
                    .setUsage(VibrationAttributes.USAGE_ALARM)
                    .build()
                // createWaveform rejects timing and amplitude arrays of unequal length; that
                // exception lands in the catch below, so a bad pattern only logs.
                vib.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1), attrs)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                vib.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1), attrs)
            } else {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                vib.vibrate(timings, -1, attrs)
            }
        } catch (e: Exception) {
            Log.w(TAG, "vibrateAlarm: ${e.message}")
        }
    }

    private fun vibrator(ctx: Context): Vibrator? = try {
        // API 31+ goes through VibratorManager and older versions use the deprecated service. A
        // failed lookup or cast logs and yields null, which vibrateAlarm treats as having no
        // vibrator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    } catch (e: Exception) {
        Log.w(TAG, "vibrator: ${e.message}")
        null
    }

    // ── Tones ───────────────────────────────────────────────────────────────

    fun playOfferTone() = tone { t ->
        repeat(3) { t.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200); Thread.sleep(300) }
    }

    /**
     * The offer cue is three 200 ms tones started 300 ms apart at volume 90. The trip cue is two
     * 300 ms tones started 380 ms apart at volume 80. Each sleep outlasts its tone, so the
     * generator is not released mid-tone.
     */
    fun playTripTone() = tone(volume = 80) { t ->
        listOf(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE).forEach {
            t.startTone(it, 300); Thread.sleep(380)
        }
    }

    private fun tone(volume: Int = 90, body: (ToneGenerator) -> Unit) {
        // A fresh thread per cue keeps Thread.sleep off the caller's thread; cues triggered close
        // together overlap rather than queue.
        Thread {
            var tg: ToneGenerator? = null
            try {
                // Plays on the alarm stream at the given volume on ToneGenerator's 0–100 scale; if
                // the constructor fails, it is logged and nothing plays.
                tg = ToneGenerator(AudioManager.STREAM_ALARM, volume)
                body(tg)
            } catch (e: Exception) {
                Log.w(TAG, "tone: ${e.message}")
            } finally {
                // Released in finally so the generator is freed even when body throws.
                runCatching { tg?.release() }
            }
        }.start()
    }

    // ── Cooldown dedup ──────────────────────────────────────────────────────

    @Synchronized
    private fun onCooldown(key: String, windowMs: Long): Boolean {
        val now = System.currentTimeMillis()
        val last = lastAlertAt[key] ?: 0L
        // Worked example with the 20 s default: an alert allowed at t=1000 stores 1000. At t=15000
        // the gap is 14000 <= 20000, so it is suppressed without moving the stamp. At t=21001 the
        // gap is 20001, so it passes. An unseen key reads 0, so its first alert passes for any
        // window shorter than the current epoch time.
        if (now - last <= windowMs) return true
        lastAlertAt[key] = now
        // Pruning runs only when there are more than 64 keys and drops entries older than four
        // windows (80 s by default); the entry just stored has age 0 and stays. The current call's
        // window sets the cutoff for every key.
        if (lastAlertAt.size > 64) {
            lastAlertAt.entries.removeAll { now - it.value > windowMs * 4 }
        }
        return false
    }

    /**
     * Clears every key, so the next offer or trip alert passes whatever its key.
     */
    @Synchronized
    fun resetCooldowns() = lastAlertAt.clear()
}
