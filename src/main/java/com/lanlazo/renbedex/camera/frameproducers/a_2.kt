/*
 * Plays JPEG files in a loop as frames in place of a camera. n reads every file into memory and
 * takes the frame size from the first image. It then starts a 100 ms tick on one scheduler thread
 * and posts the start result to o(). A tick hands out the next image only after the previous
 * played frame was closed, and takePhoto returns the image last handed out.
 */
package com.lanlazo.renbedex.camera.frameproducers

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.os.SystemClock
import android.util.Size
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.camera.CameraInfoMapper
import com.lanlazo.renbedex.camera.internal.CameraFrame
import com.lanlazo.renbedex.core.Frame
import com.lanlazo.renbedex.core.LiveDataUtils
import com.lanlazo.renbedex.core.RenbeDexCameraInfo
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Frame injection: JPEG images played in a loop in place of the camera, for trying a capture
 * without one. The images are read from [imagePaths]; each is handed out as a frame in turn, the
 * next one only after the previous frame was closed, and the photo is the image on show. There is
 * no camera to choose, so the camera filter has nothing to apply to.
 */
class a_2(private val context: Context, private val imagePaths: List<String>) : FrameProducer {

    private val events = MutableLiveData<FrameProducer.Event>()
    private val mainExecutor = ContextCompat.getMainExecutor(context)
    private val player = Executors.newSingleThreadScheduledExecutor()
    /**
     * One permit: a played frame holds it until it is closed, so at most one played frame is out
     * at a time.
     */
    private val frameClosed = Semaphore(1)

    private var images: List<ByteArray> = emptyList()
    private var imageSize: Size? = null
    private var playing: ScheduledFuture<*>? = null

    /**
     * Written on the player thread and read by takePhoto on the caller's thread.
     */
    @Volatile
    private var current = 0
    private var next = 0

    /**
     * Set by callers and read on the player thread at each tick.
     */
    @Volatile
    private var frameListener: ((Frame) -> Unit)? = null

    override fun o(): LiveData<FrameProducer.Event> = events

    override fun n(cameraInfoMapper: CameraInfoMapper) {
        val event = try {
            // A file that cannot be read ends the start with Failed; an empty path list fails on
            // the next line.
            images = imagePaths.map { File(it).readBytes() }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            val first = images.firstOrNull() ?: throw IOException("No images to play")
            BitmapFactory.decodeByteArray(first, 0, first.size, bounds)
            // With inJustDecodeBounds only the header is read, and a size below one means the
            // bytes could not be decoded. Only the first image is checked, and its size is given
            // to every frame.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Not a JPEG image: ${imagePaths.first()}")
            val size = Size(bounds.outWidth, bounds.outHeight)
            imageSize = size
            // Starts at once; the 100 ms delay counts from the end of one tick to the start of the
            // next.
            playing = player.scheduleWithFixedDelay({ playNext() }, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS)
            FrameProducer.Event.CameraInitialized(
                RenbeDexCameraInfo(true, false, false, size, size, size, SOURCE_NAME, SOURCE_NAME)
            )
        } catch (e: IOException) {
            FrameProducer.Event.InitializationError.Failed(e)
        }
        LiveDataUtils.postOrSetValue(events, event)
    }

    override fun setFrameListener(listener: ((Frame) -> Unit)?) {
        frameListener = listener
    }

    override fun takePhoto(onPhoto: (Frame?) -> Unit) {
        // Built without the permit wrapper, so closing the photo never frees the play permit.
        // Before a successful start images is empty and the photo is null.
        val photo = images.getOrNull(current)?.let { frameOf(it, release = false) }
        mainExecutor.execute { onPhoto(photo) }
    }

    override fun release() {
        frameListener = null
        playing?.cancel(false)
        player.shutdown()
    }

    private fun playNext() {
        val listener = frameListener ?: return
        // The listener is checked before the permit is taken, so a tick without a listener keeps
        // no permit; while the previous frame is open the tick is skipped.
        if (images.isEmpty() || !frameClosed.tryAcquire()) return
        current = next
        // With three images the frames played are 0, 1, 2, 0 and so on.
        next = (next + 1) % images.size
        listener(frameOf(images[current], release = true))
    }

    private fun frameOf(jpeg: ByteArray, release: Boolean): Frame {
        val timing: Array<Frame.FrameInfo> = arrayOf(Frame.FrameInfo.TimingFrameInfo(SystemClock.elapsedRealtimeNanos()))
        val frame = CameraFrame(imageSize ?: Size(0, 0), ImageFormat.JPEG, 0, jpeg, timing, null)
        if (!release) return frame
        return object : Frame by frame {
            override fun close() {
                frameClosed.release()
            }
        }
    }

    private companion object {
        const val FRAME_INTERVAL_MS = 100L
        const val SOURCE_NAME = "FRAME_INJECTION"
    }
}
