package app.capture

import com.lanlazo.renbedex.core.MibiData
import kotlin.math.abs

/**
 * Follows the motion between consecutive camera frames of a capture: for each pair of frames it
 * measures how much the picture changed (the mean difference of sampled brightness, 0..255). A live
 * camera does not give two identical frames in a row. [flush] records what was measured with the
 * session data. Frames are only tracked while the tracker has a listener.
 */
internal class FrameTracker {

    @Volatile
    private var listener: Tag? = null
    private val motions = ArrayList<Int>()

    fun setListener(listener: Tag) {
        this.listener = listener
    }

    /** Measures the change from [previous] to [current] and closes both. */
    fun track(current: Frame2, previous: Frame2) {
        try {
            if (listener == null) return
            val a = current.nv21() ?: return
            val b = previous.nv21() ?: return
            val luminance = minOf(current.width * current.height, previous.width * previous.height, a.size, b.size)
            if (luminance == 0) return
            var sum = 0L
            var samples = 0
            var i = 0
            while (i < luminance) {
                sum += abs((a[i].toInt() and 0xff) - (b[i].toInt() and 0xff))
                samples++
                i += SAMPLE_STEP
            }
            synchronized(motions) { motions += (sum / samples).toInt() }
        } finally {
            current.close()
            previous.close()
        }
    }

    /** Records the pairs measured since the last flush: how many, how many without change, the mean change. */
    fun flush() {
        val measured = synchronized(motions) { motions.toList().also { motions.clear() } }
        if (measured.isEmpty()) return
        MibiData.getSessionLogger().logEvent(
            "IADTR",
            measured.size.toString(),
            measured.count { it == 0 }.toString(),
            measured.average().toInt().toString()
        )
    }

    fun close() {
        listener = null
        synchronized(motions) { motions.clear() }
    }

    private companion object {
        const val SAMPLE_STEP = 97
    }
}
