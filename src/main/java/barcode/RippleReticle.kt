/*
 * Adds a ripple ring around the reticle rectangle. Each frame, the ReticleAnimator's alpha,
 * stroke-width and size scales set the ring's opacity, thickness and outward offset.
 */
package barcode

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.content.ContextCompat
import app.camera.vision.ReticleAnimator
import atws.app.R
import atws.camera.GraphicOverlay

class RippleReticle(overlay: GraphicOverlay, private val animator: ReticleAnimator) : ReticleOverlay(overlay) {

    private val rippleSizeOffset: Int
    private val rippleStrokeWidth: Int
    private val ripplePaint: Paint
    private val baseAlpha: Int

    init {
        val resources = overlay.resources
        ripplePaint = Paint()
        ripplePaint.style = Paint.Style.STROKE
        ripplePaint.color = ContextCompat.getColor(androidContext(), R.color.barcode_reticle_ripple)
        rippleSizeOffset = resources.getDimensionPixelOffset(R.dimen.barcode_reticle_ripple_size_offset)
        rippleStrokeWidth = resources.getDimensionPixelOffset(R.dimen.barcode_reticle_ripple_stroke_width)
        // The alpha from the resource color is kept, so each frame scales from it and not from the
        // previous frame's value.
        baseAlpha = ripplePaint.alpha
    }

    override fun draw(canvas: Canvas) {
        // The background and cut-out are drawn first, so the ring sits on top.
        super.draw(canvas)

        ripplePaint.alpha = (baseAlpha * animator.getRippleAlphaScale()).toInt()
        ripplePaint.strokeWidth = rippleStrokeWidth * animator.getRippleStrokeWidthScale()
        // With a 20 px size offset and a scale of 0.5, the ring lies 10 px outside each side of
        // rect.
        val offset = rippleSizeOffset * animator.getRippleSizeScale()
        val rippleRectF = RectF(
                rect.left - offset,
                rect.top - offset,
                rect.right + offset,
                rect.bottom + offset)

        canvas.drawRoundRect(rippleRectF, cornerRadius, cornerRadius, ripplePaint)
    }
}
