package app.sched

import android.content.Context
import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

/**
 * Helper for managing animated vector drawables, both AnimatedVectorDrawable
 * and AnimatedVectorDrawableCompat.
 */
internal object AnimatedDrawableHelper {

    /**
     * Restarts an animated drawable.
     */
    @JvmStatic
    fun restartAnimation(drawable: Drawable) {
        // Stopping before starting makes the animation replay from its first frame. Drawables of
        // any other type are left untouched.
        if (drawable is AnimatedVectorDrawableCompat) {
            drawable.stop()
            drawable.start()
        } else if (drawable is AnimatedVectorDrawable) {
            drawable.stop()
            drawable.start()
        }
    }

    /**
     * Starts an animated drawable and executes onAnimationEnd after animation completes.
     *
     * Handles both static and animated drawables:
     * - Animated drawables: plays all frames, then executes onAnimationEnd
     * - Static drawables: executes onAnimationEnd immediately
     *
     * @param drawableId Resource ID of the drawable to animate
     * @param context Context for loading the drawable
     * @param target ImageView to display the drawable
     * @param logAnimationEnd Optional callback run when the animation ends
     */
    @JvmStatic
    fun startAnimatedDrawable(
        drawableId: Int,
        context: Context,
        target: ImageView,
        logAnimationEnd: (() -> Unit)?,
    ) {
        // The loaded drawable may be either animated type, neither, or null. A null drawable takes
        // the static branch and clears the image.
        val scoreDrawable = AppCompatResources.getDrawable(context, drawableId)

        if (scoreDrawable is AnimatedVectorDrawable) {
            target.setImageDrawable(scoreDrawable)
            scoreDrawable.start()

            // With no callback, nothing is registered and the animation just plays once.
            logAnimationEnd?.let { callback ->
                scoreDrawable.registerAnimationCallback(object : Animatable2.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable) {
                        super.onAnimationEnd(drawable)
                        scoreDrawable.clearAnimationCallbacks()
                        callback()
                    }
                })
            }
        } else if (scoreDrawable is AnimatedVectorDrawableCompat) {
            target.setImageDrawable(scoreDrawable)
            scoreDrawable.start()

            logAnimationEnd?.let { callback ->
                scoreDrawable.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable) {
                        super.onAnimationEnd(drawable)
                        scoreDrawable.clearAnimationCallbacks()
                        callback()
                    }
                })
            }
        } else {
            // Static drawable
            target.setImageDrawable(scoreDrawable)
            // Static or null drawables have nothing to wait for, so the end action runs at once.
            logAnimationEnd?.invoke()
        }
    }

    /**
     * Clears all animation callbacks from a drawable.
     */
    @JvmStatic
    fun clearAnimationCallbacks2(drawable: Drawable) {
        // Compat is checked first. Other drawable types have no callbacks to clear.
        if (drawable is AnimatedVectorDrawableCompat) {
            drawable.clearAnimationCallbacks()
        } else if (drawable is AnimatedVectorDrawable) {
            drawable.clearAnimationCallbacks()
        }
    }

}
