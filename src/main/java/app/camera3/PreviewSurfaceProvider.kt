/*
 * Answers CameraX preview surface requests with either a Surface fixed at construction or a
 * SurfaceHolder's surface, resizing the holder to each requested resolution first; the given
 * executor runs the result callback.
 */
package app.camera3

import android.view.Surface
import android.view.SurfaceHolder
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import java.util.concurrent.Executor

class PreviewSurfaceProvider : Preview.SurfaceProvider {
    private val executor: Executor
    /**
     * Must be assigned before provideSurface is reached; the holder path reassigns it on every
     * request.
     */
    private lateinit var providedSurface: Surface
    private var surfaceHolder: SurfaceHolder? = null

    constructor(surface: Surface, executor: Executor) : this(executor) {
        this.providedSurface = surface
    }
    constructor(holder: SurfaceHolder, executor: Executor) : this(executor) {
        surfaceHolder = holder
    }

    constructor(executor: Executor) {
        this.executor = executor
    }
    override fun onSurfaceRequested(request: SurfaceRequest) {
        surfaceHolder?.let { holder ->
            val resolution = request.getResolution()
            // Sizing the holder's buffers first means the surface handed over matches the request,
            // e.g. 1920x1080.
            holder.setFixedSize(
                resolution.getWidth(),
                resolution.getHeight()
            )
            providedSurface = holder.getSurface()
        }

        request.provideSurface(providedSurface, executor, {result -> consumeResult(result)})
    }

    companion object {
        private fun consumeResult(result: SurfaceRequest.Result) {
            val resultCode = result.resultCode
        }
    }
}
