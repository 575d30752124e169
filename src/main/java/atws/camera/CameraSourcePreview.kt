package atws.camera

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import camera.CameraSource
import java.io.IOException

/**
 * Shows the preview of a [CameraSource] on a surface of its own. The camera is started once the
 * surface exists, so [start] may be called before the view is laid out.
 */
class CameraSourcePreview(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val surfaceView = SurfaceView(context)
    private var surfaceAvailable = false
    private var startRequested = false
    private var cameraSource: CameraSource? = null
    private var onFailure: ((IOException) -> Unit)? = null

    init {
        surfaceView.holder.addCallback(SurfaceCallback())
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Starts [cameraSource] on this preview; a camera that cannot be opened goes to [onFailure]. */
    fun start(cameraSource: CameraSource, onFailure: (IOException) -> Unit) {
        this.cameraSource = cameraSource
        this.onFailure = onFailure
        startRequested = true
        startIfReady()
    }

    fun stop() {
        startRequested = false
        cameraSource?.stop()
    }

    private fun startIfReady() {
        val source = cameraSource ?: return
        if (startRequested && surfaceAvailable) {
            startRequested = false
            source.start(surfaceView.holder) { e -> onFailure?.invoke(e) }
        }
    }

    private inner class SurfaceCallback : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            surfaceAvailable = true
            startIfReady()
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            // The preview sizes the surface itself when the camera asks for it.
            surfaceAvailable = true
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            surfaceAvailable = false
        }
    }
}
