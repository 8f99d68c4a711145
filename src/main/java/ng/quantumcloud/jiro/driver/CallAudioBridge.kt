/*
 * Switches the device audio between call mode and normal for calls the page runs, and silences a
 * ringing incoming-call alert when a call starts.
 */
package ng.quantumcloud.jiro.driver

import android.content.Context
import android.media.AudioManager
import android.webkit.JavascriptInterface

/** Page bridge (`JiroAudio`): the audio route of an in-app call. */
class CallAudioBridge(private val context: Context) {
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @JavascriptInterface
    fun startCall() {
        RideAlerts.stopIncomingCall(context)
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    @Suppress("DEPRECATION")
    @JavascriptInterface
    fun setSpeaker(on: Boolean) {
        audio.isSpeakerphoneOn = on
    }

    @JavascriptInterface
    fun endCall() {
        // Speaker goes off before the mode returns to normal, so speakerphone does not stay on
        // after the call.
        setSpeaker(false)
        audio.mode = AudioManager.MODE_NORMAL
    }
}
