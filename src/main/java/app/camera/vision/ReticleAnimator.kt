package app.camera.vision

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.view.animation.DecelerateInterpolator
import atws.camera.GraphicOverlay

/**
 * Drives the ripple around the barcode reticle: one pulse fades the ripple in, grows it outwards
 * while its stroke thins, and fades it out again. The scales are read by the reticle graphic on
 * every draw; each change redraws the overlay.
 */
class ReticleAnimator(private val graphicOverlay: GraphicOverlay) {

    private var rippleAlphaScale = 0f
    private var rippleSizeScale = 0f
    private var rippleStrokeWidthScale = 1f

    private val animatorSet: AnimatorSet

    init {
        val fadeIn = ValueAnimator.ofFloat(0f, 1f).setDuration(FADE_IN_MS)
        fadeIn.addUpdateListener {
            rippleAlphaScale = it.animatedValue as Float
            graphicOverlay.postInvalidate()
        }

        val fadeOut = ValueAnimator.ofFloat(1f, 0f).setDuration(FADE_OUT_MS)
        fadeOut.startDelay = PULSE_MS - FADE_OUT_MS
        fadeOut.addUpdateListener {
            rippleAlphaScale = it.animatedValue as Float
            graphicOverlay.postInvalidate()
        }

        val grow = ValueAnimator.ofFloat(0f, 1f).setDuration(PULSE_MS)
        grow.interpolator = DecelerateInterpolator()
        grow.addUpdateListener {
            rippleSizeScale = it.animatedValue as Float
            graphicOverlay.postInvalidate()
        }

        val thin = ValueAnimator.ofFloat(1f, 0.5f).setDuration(PULSE_MS)
        thin.interpolator = DecelerateInterpolator()
        thin.addUpdateListener {
            rippleStrokeWidthScale = it.animatedValue as Float
            graphicOverlay.postInvalidate()
        }

        // A quiet gap after each pulse, so a restarted pulse does not follow at once.
        val pause = ValueAnimator.ofInt(0, 0).setDuration(PULSE_MS + PAUSE_MS)

        animatorSet = AnimatorSet()
        animatorSet.playTogether(fadeIn, fadeOut, grow, thin, pause)
    }

    /** Starts a pulse unless one is running. */
    fun start() {
        if (!animatorSet.isRunning) {
            animatorSet.start()
        }
    }

    /** Stops the pulse and hides the ripple. */
    fun cancel() {
        animatorSet.cancel()
        rippleAlphaScale = 0f
        rippleSizeScale = 0f
        rippleStrokeWidthScale = 1f
    }

    fun getRippleAlphaScale(): Float = rippleAlphaScale

    fun getRippleSizeScale(): Float = rippleSizeScale

    fun getRippleStrokeWidthScale(): Float = rippleStrokeWidthScale

    private companion object {
        const val FADE_IN_MS = 300L
        const val FADE_OUT_MS = 500L
        const val PULSE_MS = 1000L
        const val PAUSE_MS = 800L
    }
}
