package atws.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import atws.shared.util.ScreenMetrics

import com.google.android.gms.common.images.Size

import camera.CameraSource

/**
 * A view which renders a series of custom graphics to be overlaid on top of an associated preview
 * (i.e., the camera preview). Graphics are added and cleared by the creator; drawing them
 * triggers the appropriate invalidation within the view.
 *
 * Detection items are expressed in terms of the preview size and are scaled up to the full view
 * size with [translateX], [translateY] and [translateRect].
 */
class GraphicOverlay(context: Context, attrs: AttributeSet) : View(context, attrs) {
    /**
     * Guards graphics, because graphics may be added or cleared off the UI thread while onDraw
     * iterates the list.
     */
    private val lock = Any()
    private val graphics: MutableList<Graphic> = mutableListOf()

    // Camera preview size and the scale from preview to view coordinates.
    private var previewWidth: Int = 0
    private var previewHeight: Int = 0
    private var scaleX: Float = 1f
    private var scaleY: Float = 1f

    /**
     * Base class for a custom graphics object to be rendered within the graphic overlay. Subclass
     * this and implement the [Graphic.draw] method to define the graphics element. Add
     * instances to the overlay using [GraphicOverlay.addGraphic].
     */
    abstract class Graphic(private val overlay: GraphicOverlay) {
        private val context: Context = overlay.context
        abstract fun draw(canvas: Canvas)
        fun androidContext() = context
    }

    fun clearGraphics() {
        synchronized(lock) {
            graphics.clear()
        }
        // Only clearing requests a redraw; after addGraphic the caller must trigger one.
        postInvalidate()
    }

    fun addGraphic(graphic: Graphic) {
        synchronized(lock) {
            graphics.add(graphic)
        }
    }

    /**
     * Uses the scale from the last onDraw. Before the first draw with a known preview size the
     * scale is 1, so coordinates pass through unchanged.
     */
    fun translateRect(rect: Rect): RectF {
        return RectF(
                translateX(rect.left.toFloat()),
                translateY(rect.top.toFloat()),
                translateX(rect.right.toFloat()),
                translateY(rect.bottom.toFloat())
        )
    }

    fun translateX(x: Float): Float {
        return x * scaleX
    }

    fun translateY(y: Float): Float {
        return y * scaleY
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Scale is recomputed on every draw. Example: a view 1080 wide over a preview 480 wide
        // gives scaleX 2.25, so x = 100 maps to 225.
        if (previewWidth > 0 && previewHeight > 0) {
            scaleX = width.toFloat() / previewWidth
            scaleY = height.toFloat() / previewHeight
        }

        // Graphic.draw runs under the lock while the list is iterated. It must not add or clear
        // graphics, or the iteration fails.
        synchronized(lock) {
            graphics.forEach {
                it.draw(canvas)
            }
        }
    }

    fun setCameraInfo(cameraSource: CameraSource) {
        // A null preview size keeps the previous dimensions and therefore the previous scale.
        val size: Size = cameraSource.getPreviewSize() ?: return
        // In portrait the camera preview is rotated, so width and height swap.
        if (ScreenMetrics.isPortrait(context)) {
            previewWidth = size.height
            previewHeight = size.width
        } else {
            previewWidth = size.width
            previewHeight = size.height
        }
    }
}
