package app.capture

import android.graphics.Rect
import android.util.Size
import net.talriria.face.iad.capture.ImageFormat
import net.talriria.face.iad.capture.internal.n2_2

/**
 * Cuts regions of a given size out of a camera frame, at full resolution: one in the centre, one
 * at each corner, or one at the centre of each cell of a three by three grid.
 */
internal class RegionSelector(private val frameConverter: FrameConverter) {

    fun selectRegions(frame: Frame2, size: Size, mode: n2_2): List<EncoderImage> {
        val w = minOf(size.width, frame.width)
        val h = minOf(size.height, frame.height)
        val centres = when (mode) {
            n2_2.Center -> listOf(frame.width / 2 to frame.height / 2)
            n2_2.Corners -> listOf(
                w / 2 to h / 2, frame.width - w / 2 to h / 2,
                w / 2 to frame.height - h / 2, frame.width - w / 2 to frame.height - h / 2
            )
            n2_2.Grid -> (1..3).flatMap { row ->
                (1..3).map { col -> frame.width * (2 * col - 1) / 6 to frame.height * (2 * row - 1) / 6 }
            }
        }
        return centres.map { (cx, cy) ->
            val left = (cx - w / 2).coerceIn(0, frame.width - w)
            val top = (cy - h / 2).coerceIn(0, frame.height - h)
            EncoderImage(
                ImageFormat.JPEG,
                frameConverter.crop(frame, Rect(left, top, left + w, top + h)),
                Size(w, h),
                frame.imageInfo,
                System.currentTimeMillis()
            )
        }
    }
}
