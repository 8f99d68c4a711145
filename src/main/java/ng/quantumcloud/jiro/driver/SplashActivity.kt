/*
 * Shows an animated splash image and then forwards to MainActivity, carrying over the launch
 * extras and deep-link data. On API 28 and above the image is decoded off the main thread with
 * ImageDecoder; if that yields no animated drawable, or on older versions, Glide plays it as a GIF
 * instead. Every path ends at the single `next` Runnable on a main-looper handler: onCreate posts
 * a long fallback, and each playback path removes it and reposts it with a delay that fits what it
 * knows, so only the latest schedule fires. onDestroy removes it so it cannot run after the
 * activity is gone.
 */
package ng.quantumcloud.jiro.driver

import android.content.Intent
import android.graphics.ImageDecoder
import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Cold-start splash: plays `animated_splash` once, then opens MainActivity.
 * A fallback timer moves on even if the animation never reports its end.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_splash)
        val logo = findViewById<ImageView>(R.id.splash_logo)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) playBySystem(logo) else playWithGlide(logo)

        // Fallback delay is 2500 + 6200 + 350 = 9050 ms, which covers a slow decode plus the whole
        // animation plus the hold; it is replaced once a playback path reports back.
        handler.postDelayed(next, STALL_MS + GIF_MS + HOLD_MS)
    }

    private fun playBySystem(logo: ImageView) {
        // Decoding happens on a background thread, and the result is handed back to the UI thread
        // because the view and the drawable must be touched there.
        Thread {
            val d = runCatching {
                ImageDecoder.decodeDrawable(ImageDecoder.createSource(resources, R.drawable.animated_splash))
            }.getOrNull()
            runOnUiThread {
                // The activity may already be finishing, for example after the fallback fired
                // during a slow decode, so nothing is attached to a view that is going away.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (d is AnimatedImageDrawable) {
                    // A repeat count of 0 plays the animation once, so onAnimationEnd is actually
                    // reached.
                    d.repeatCount = 0
                    d.registerAnimationCallback(object : Animatable2.AnimationCallback() {
                        override fun onAnimationEnd(drawable: Drawable?) {
                            // Swaps the fallback for a short HOLD_MS pause that starts at the real
                            // end of the animation.
                            handler.removeCallbacks(next)
                            handler.postDelayed(next, HOLD_MS)
                        }
                    })
                    logo.setImageDrawable(d)
                    d.start()
                } else playWithGlide(logo)
            }
        }.start()
    }

    private fun playWithGlide(logo: ImageView) {
        Glide.with(this)
            .asGif()
            .load(R.drawable.animated_splash)
            .listener(object : RequestListener<GifDrawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<GifDrawable>, isFirstResource: Boolean): Boolean {
                    // With nothing to show, this forwards at once instead of waiting out the
                    // fallback.
                    handler.removeCallbacks(next)
                    handler.post(next)
                    // Returning false leaves Glide's own failure handling of the target in place.
                    return false
                }
                override fun onResourceReady(resource: GifDrawable, model: Any, target: Target<GifDrawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    // The end of the GIF is not observed here, so the timer assumes its length:
                    // the forward happens 6200 + 350 = 6550 ms after the resource is ready.
                    resource.setLoopCount(1)
                    handler.removeCallbacks(next)
                    handler.postDelayed(next, GIF_MS + HOLD_MS)
                    return false
                }
            })
            .into(logo)
    }

    /**
     * The isFinishing check stops a second forward if a stray post runs after finish() was already
     * called.
     */
    private val next = Runnable { if (!isFinishing) {
        val i = Intent(this, MainActivity::class.java)
        intent?.extras?.let { i.putExtras(it) }   // pass launch extras through
        i.data = intent?.data                     // pass deep link data through
        startActivity(i); finish(); overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    } }

    override fun onDestroy() { handler.removeCallbacks(next); super.onDestroy() }

    /**
     * Back presses are ignored, so the splash cannot be left mid-animation; the scheduled forward
     * still runs.
     */
    @Deprecated("Deprecated in Java") override fun onBackPressed() { /* swallow */ }

    private val handler = Handler(Looper.getMainLooper())

    companion object {
        private const val STALL_MS = 2500L
        private const val GIF_MS = 6200L     // length of the splash animation
        private const val HOLD_MS = 350L
    }
}
