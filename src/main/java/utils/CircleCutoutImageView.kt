/*
 * An image view that punches a transparent circle out of its image. The circle's center and radius
 * come from XML dimensions and default to 0, which leaves nothing cut. onDraw draws the image into
 * an offscreen layer and then clears the circle there.
 */
package utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.resources.StyleableAttrs
import atws.shared.util.BaseUIUtil

class CircleCutoutImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {

	/**
	 * Read once, at construction. A later change of layout direction is not picked up.
	 */
	private val isRtl = BaseUIUtil.isRtlLayout()

	private var cutoutX = 0f
	private var cutoutY = 0f
	private var cutoutRadius = 0f
	private val paint = Paint()

	init {
		paint.isAntiAlias = true
		// CLEAR mode makes the drawn circle erase pixels instead of painting them.
		paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

		val typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.CircleCutoutImageView)
		try {
			cutoutX = typedArray.getDimension(StyleableAttrs.CircleCutoutImageView_cutoutX, 0f)
			cutoutY = typedArray.getDimension(StyleableAttrs.CircleCutoutImageView_cutoutY, 0f)
			cutoutRadius = typedArray.getDimension(StyleableAttrs.CircleCutoutImageView_cutoutRadius, 0f)
		} finally {
			typedArray.recycle()
		}
	}

	override fun onDraw(canvas: Canvas) {
		// Because the image is drawn into a saved layer, CLEAR erases only this image.
		// restoreToCount then composites the layer back.
		val saveCount = canvas.saveLayer(0F, 0F, width.toFloat(), height.toFloat(), null)
		super.onDraw(canvas)
		// In RTL the x offset is measured from the right edge. For example, width 100 and cutoutX
		// 20 give a center x of 80.
		canvas.drawCircle(if (isRtl) width - cutoutX else cutoutX, cutoutY, cutoutRadius, paint)
		canvas.restoreToCount(saveCount)
	}
}
