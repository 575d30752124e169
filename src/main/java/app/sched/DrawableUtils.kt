package app.sched

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable

/**
 * Utility functions for drawable manipulation.
 */
object DrawableUtils {

    /**
     * Converts any Drawable to a Bitmap. Returns null when width or height is 0.
     *
     * Optimized for performance:
     * - Returns immediately if already a BitmapDrawable with matching dimensions (no allocations)
     * - Only creates new Bitmap and Canvas when conversion is actually needed
     *
     * @param width Desired bitmap width
     * @param height Desired bitmap height
     */
    @JvmStatic
    fun toBitmap(drawable: Drawable, width: Int = drawable.intrinsicWidth, height: Int = drawable.intrinsicHeight): Bitmap? {
        // When the sizes match, the drawable's own bitmap is returned, not a copy. Recycling or
        // drawing into it affects the drawable.
        return when {
            // Only zero is rejected here. Drawables without a size report -1, which reaches
            // createBitmap and makes it throw.
            width == 0 || height == 0 -> null

            // Already a Bitmap with matching dimensions
            drawable is BitmapDrawable &&
                    drawable.bitmap.width == width &&
                    drawable.bitmap.height == height -> drawable.bitmap

            // Draw the drawable onto a new Bitmap (only allocates when needed)
            else -> Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                val canvas = Canvas(this)
                // This permanently changes the bounds of the caller's drawable.
                drawable.bounds = Rect(0, 0, width, height)
                drawable.draw(canvas)
            }
        }
    }

    @JvmStatic
    fun rotateDrawable(drawable: Drawable, rotationRadians: Float = -90f): Drawable {
        return object : LayerDrawable(arrayOf(drawable)) {

            // scaled ratio
            val intrinsicWidthRatio = drawable.intrinsicWidth / drawable.intrinsicHeight.toFloat()
            /**
             * For a 200x100 drawable the width ratio is 2.0, the height ratio is 0.5, and the
             * reported intrinsic size swaps to 100x200.
             */
            val intrinsicHeightRatio = drawable.intrinsicHeight / drawable.intrinsicWidth.toFloat()

            override fun draw(canvas: Canvas) {
                // don't rotate solid colors, use default implementation
                if (drawable is ColorDrawable || drawable is GradientDrawable) {
                    // Solid fills look the same when rotated, so they are drawn unscaled into the
                    // bounds.
                    super.draw(canvas)
                    return
                }

                // Save and restore keep the scale, rotation and translation from leaking into
                // later drawing on the same canvas.
                canvas.save()

                //  Rotate around the center of the wrapped drawable's bounds
                val rotateX = drawable.bounds.width().toFloat() / 2f
                val rotateY = drawable.bounds.height().toFloat() / 2f
                // Scaling by the inverse aspect ratios makes the rotated content fill bounds whose
                // sides are swapped.
                canvas.scale(intrinsicHeightRatio, intrinsicWidthRatio)
                canvas.rotate(rotationRadians, rotateX, rotateY)

                // translate to center
                val translateX = (drawable.bounds.width().toFloat() - (drawable.bounds.width().toFloat() * intrinsicWidthRatio)) / 2f
                val translateY = (drawable.bounds.height().toFloat() - (drawable.bounds.height().toFloat() * intrinsicHeightRatio)) / 2f
                // The sign of the rotation decides which way the translation re-centres the
                // content.
                if (rotationRadians >= 0) {
                    //  Rotated clockwise
                    canvas.translate(translateX, -translateY)
                } else {
                    // Rotated counter clockwise
                    canvas.translate(-translateX, translateY)
                }

                super.draw(canvas)
                canvas.restore()
            }

            override fun getIntrinsicWidth(): Int {
                return drawable.intrinsicHeight
            }

            override fun getIntrinsicHeight(): Int {
                return drawable.intrinsicWidth
            }
        }
    }
}
