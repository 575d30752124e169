/*
 * Immutable value holding a frame's size and device-alignment flag.
 */
package app.camera.frame

import android.util.Size

data class FrameMetadata(
        val alignedWithDevice: Boolean,
        val size: Size
)
