package ng.quantumcloud.jiro.driver

import android.content.Context
import android.speech.tts.TextToSpeech
import android.webkit.JavascriptInterface

/** Page bridge (`JiroVoice`): speaks text aloud with the platform TextToSpeech. */
class VoiceBridge(context: Context) {
    private val tts = TextToSpeech(context) { }

    @JavascriptInterface
    fun speak(text: String) {
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "jiro_voice")
    }

    @JavascriptInterface
    fun stop() {
        tts.stop()
    }

    /** Releases the engine; MainActivity calls it when it ends. */
    fun shutdown() = tts.shutdown()
}
