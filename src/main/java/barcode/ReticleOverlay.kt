/*
 * Draws a scanning reticle over the camera preview. A tinted background covers the whole canvas, a
 * rounded rectangle is cut out of it, and a stroke outlines the cut-out. Paints, corner radius and
 * the rectangle are computed once at construction, from resources and from the overlay's size at
 * that moment. Subclasses such as RippleReticle can draw extra decoration around rect after
 * calling draw.
 */
package barcode

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import androidx.core.content.ContextCompat
import atws.app.R
import atws.camera.GraphicOverlay
import atws.camera.GraphicOverlay.Graphic

abstract class ReticleOverlay(overlay: GraphicOverlay) : Graphic(overlay) {

    private val strokePaint: Paint
    private val backgroundPaint: Paint
    private val clearPaint: Paint // paint used to cut regions from the background
    val rect: RectF
    val cornerRadius: Float

    init {
        strokePaint = Paint().apply {
            color = ContextCompat.getColor(androidContext(), R.color.barcode_reticle_stroke)
            style = Paint.Style.STROKE
            strokeWidth = androidContext().resources.getDimensionPixelOffset(R.dimen.barcode_reticle_stroke_width).toFloat()
        }

        backgroundPaint = Paint().apply {
            color = ContextCompat.getColor(androidContext(), R.color.barcode_reticle_background)
        }

        // CLEAR mode zeroes every pixel it covers, which punches a transparent hole in the
        // background. Its stroke width matches the outline, so the stroke pass clears the same
        // band.
        clearPaint = Paint().apply {
            strokeWidth = strokePaint.strokeWidth
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }

        cornerRadius = androidContext().resources.getDimensionPixelOffset(R.dimen.barcode_reticle_corner_radius).toFloat()

        // The size is read only here, so a later resize of the overlay does not move rect.
        val overlayWidth = overlay.width.toFloat()
        val overlayHeight = overlay.height.toFloat()

        // The box is 80% of the width and 35% of the height, centred. On a 1000×2000 overlay it is
        // 800×700, spanning (100, 650) to (900, 1350).
        val boxWidth = overlayWidth * 0.8f
        val boxHeight = overlayHeight * 0.35f
        val cx = overlayWidth / 2
        val cy = overlayHeight / 2
        // reticle rectangle
        rect = RectF(cx - boxWidth / 2, cy - boxHeight / 2, cx + boxWidth / 2, cy + boxHeight / 2)
    }

    override fun draw(canvas: Canvas) {
        // background
        canvas.drawRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), backgroundPaint)

        // clear rect
        clearPaint.style = Paint.Style.FILL
        // clearPaint changes style inside draw, so the order matters: fill clear, stroke clear,
        // then the visible outline on top.
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, clearPaint)

        // clear outline - to fill any sharp edge left by previous fill
        clearPaint.style = Paint.Style.STROKE
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, clearPaint)

        // reticle outline
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint)
    }

    companion object
}
