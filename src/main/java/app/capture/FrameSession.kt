package app.capture

import android.content.Context
import android.graphics.YuvImage
import android.util.Size
import net.talriria.face.iad.capture.ImageFormat
import net.talriria.face.iad.capture.NativeImageProcessor
import net.talriria.face.iad.capture.internal.b0_2
import net.talriria.face.iad.capture.internal.d_2
import net.talriria.face.iad.capture.internal.e3_2
import net.talriria.face.iad.capture.internal.l3_2
import net.talriria.face.iad.capture.internal.v2_2
import net.talriria.face.iad.capture.internal.w
import net.talriria.face.iad.capture.internal.w2_2
import java.util.concurrent.Executors

/**
  Collects camera frames and encodes them together with captured photos.

  Following algorithm should be used to perform capture:

  1. Create FrameSession instance.
  2. Call [submitFrame] each time you get new frame.
  3. Call [submitPhoto] with the captured JPEG photo and the timestamp of its frame.
  4. Call [close] to release the session. It releases all native resources that were allocated.
 */
internal class FrameSession(
  context: Context,
  private val options: IadOptions,
) : AutoCloseable {
  /**
   * Queue of submitted frames.
   */
  private val frameQueue = lazy(QueueFactory.INSTANCE)

  /**
   * Serializes [encodeFrame] calls.
   */
  private val captureLock = Any()

  /**
   * Guards shutdown of [executor].
   */
  private val executorLock = Any()
  private val executor = Executors.newSingleThreadExecutor()

  private val queueLock = Any()

  /**
   * Time of the latest capture request for each capture source.
   */
  private val timestamps = mutableMapOf(
    d_2.User to -1L,
    d_2.Autocapturer to -1L
  )

  private val closeLock = Any()

  /**
   * Guards [closed].
   */
  private val stateLock = Any()

  /**
   * Ensures atomic modifications on [pendingCapture].
   */
  private val pendingLock = Any()

  init {
    // Initializers run in declaration order, so validation happens before the encoder and tracker
    // below are created.
    options.validate()
  }

  private val encoder = NativeEncoder(context)
  private val frameConverter = FrameConverter()
  private val regionSelector = RegionSelector(frameConverter)
  private val tracker = FrameTracker()

  /**
   * Set once the session is closed.
   */
  private var closed = false

  /**
   * Set when a capture was requested before enough frames were queued.
   * Handled when the next frame is enqueued.
   */
  private var pendingCapture = false

  private val ready = true

  init {
    // Placed after the tracker's initializer so the tracker exists when the listener is attached.
    setupListener()
  }

  /**
   * If a capture was requested, consumes that request and handles it.
   *
   * @return is request handled
   */
  private fun consumePending(): Boolean = synchronized(pendingLock) {
    if (pendingCapture) {
      pendingCapture = false
      deferCapture()
      true
    } else false
  }

  private fun captureLatest() {
    val frame: Frame2
    val nextFrame: Frame2

    // Take the newest queued frame and the latest pair
    synchronized(queueLock) {
      val current = frameQueue.value.frames().last()
      // Without a latest pair the request is dropped, not re-marked as pending.
      val next = frameQueue.value.latestPair() ?: return
      // Duplicates are taken while queueLock is held; encoding runs after the lock is released.
      // `!!` throws NullPointerException if duplicate returns null.
      frame = current.duplicate()!!
      nextFrame = next.duplicate()!!
    }

    encodeFrame(d_2.User, nextFrame, frame, null)
  }

  /**
   * Passes the frame and its queued pair to the tracker, unless either of them is busy.
   *
   * Should be called after enqueue a new frame.
   *
   * @param frame frame to test
   */
  private fun trackFrame(frame: Frame2) {
    val current: Frame2
    val previous: Frame2

    synchronized(queueLock) {
      // nothing to track until the frame has a pair
      val pair = frameQueue.value.pairOf(frame.key()) ?: return

      // Busy frames are skipped rather than waited for, so tracking may miss frames.
      if (pair.isBusy()) return

      if (frame.isBusy()) return

      current = pair.duplicate()!!
      previous = frame.duplicate()!!
    }

    val t0 = System.currentTimeMillis()
    tracker.track(current, previous)
    val t = System.currentTimeMillis() - t0
  }

  /**
   * If frame collector has sufficient amount of the frames.
   */
  private fun hasEnoughFrames(): Boolean {
    // to start tracking we need at least two frames.
    val size = synchronized(queueLock) { frameQueue.value.count() }
    // Tracking needs at least two frames; a lone frame cannot form a pair.
    if (size < 2) {
      return false
    }

    val firstFrame = synchronized(queueLock) {
      frameQueue.value.latestPair()
    }

    if (firstFrame == null) {
      return false
    }

    return true
  }

  private fun setupListener() {
    tracker.setListener(BufferFrameSource(this))
  }

  private fun encodeFrame(
    type: d_2,
    previous: Frame2,
    current: Frame2,
    stage8: ByteArray?
  ): EncodedPhoto {
    // Flushed before captureLock is taken, so the tracker is settled before the frames are
    // converted; skipped once the session is closed.
    flushTracker()
    val encodedPhoto = synchronized(captureLock) {
      try {
      val options = options.captureSettings
      val previewSteps = options.steps
      val avatarIndex = options.avatarStepIndex()
      // A given photo is the avatar; otherwise the avatar step is converted from the current frame.
      val avatar = if (stage8 != null) {
        // The size comes from the current frame, not from the decoded JPEG.
        EncoderImage(
          ImageFormat.JPEG,
          stage8,
          Size(current.width, current.height),
          current.imageInfo,
          System.currentTimeMillis()
        )
      } else {
        val avatarStep = previewSteps[avatarIndex]
        when (avatarStep.model) {
          ImageCaptureModel.Fullscreen -> frameConverter.fullFrame(current)
          ImageCaptureModel.FaceOnly -> frameConverter.faceCrop(current, current.imageInfo, avatarStep.size!!)
        }
      }

      avatar.prepare()

      // the avatar step is handled above, so the previews leave it out.
      val stepsWithoutAvatar = previewSteps.filterIndexed { index, _ -> index != avatarIndex }
      val photoPreviews = stepsWithoutAvatar.map {
        when (it.model) {
          ImageCaptureModel.Fullscreen -> frameConverter.fullFrame(current)
          ImageCaptureModel.FaceOnly -> frameConverter.faceCrop(current, current.imageInfo, it.size!!)
        }
      }

      val debugPreviews = options.regionProfile?.let { profile ->
        regionSelector.selectRegions(current, profile.size, profile.mode)
      }

      val s = this.options.captureSettings.photoStep
      val frameStage = when (s.model) {
        ImageCaptureModel.FaceOnly -> frameConverter.faceCrop(previous, previous.imageInfo, s.size!!)
        ImageCaptureModel.Fullscreen -> frameConverter.fullFrame(previous)
      }

      // The map is seeded with User and Autocapturer, so getValue finds both; -1 means no request
      // was recorded.
      val photoTimestamp = timestamps.getValue(type)

      encoder.encode(
        photo = frameStage,
        avatar = avatar,
        region = debugPreviews,
        preview = photoPreviews,
        options = this.options,
        photoTimestamp = photoTimestamp
      )
      } finally {
        // Closed only after the avatar, previews and regions have all been read from them.
        current.close()
        previous.close()
      }
    }

    return EncodedPhoto(encodedPhoto)
  }

  /**
   * Records the capture request and encodes the latest queued frames,
   * or marks the capture as pending while not enough frames are queued.
   */
  private fun deferCapture() {
    synchronized(stateLock) { if (closed) return }

    timestamps[d_2.User] = System.currentTimeMillis()

    // not enough frames yet: handled after the next enqueued frame
    if (!hasEnoughFrames()) {
      synchronized(pendingLock) { pendingCapture = true }
      return
    }

    captureLatest()
  }

  /**
   * @param frame frame to enqueue
   */
  private fun enqueueFrame(frame: Frame2) {
    synchronized(queueLock) {
      frameQueue.value.add(frame)
    }

    // not enough frames, nothing to process
    if (!hasEnoughFrames()) {
      return
    }

    // a pending capture request is handled instead of tracking
    if (consumePending()) {
      return
    }

    trackFrame(frame)
  }

  /**
   * Submits actual frame from user.
   *
   * Copies the image to native memory and enqueues it. The result tells
   * whether enough frames are queued to capture a photo.
   */
  fun submitFrame(yuvImage: YuvImage, imageInfo: ImageInfo2): AbstractConfig {
    // Zero or negative sizes are rejected before any native memory is allocated.
    if (yuvImage.height <= 0 || yuvImage.width <= 0) {
      return ErrorResult(EmptyInput)
    }

    // A timestamp of 0 is accepted; only negative values fail.
    if (imageInfo.timing.timestamp() < 0) {
      return ErrorResult(TimestampInvalid.INSTANCE)
    }

    // Checked before the native copy, so a closed session allocates nothing.
    synchronized(stateLock) { if (closed) return ErrorResult(SessionClosed) }

    val yuvData = yuvImage.yuvData
    val nativeArray = NativeImageProcessor.a.copyJavaByteArrayToNativeMemory(
      yuvData
    ).let { NativeByteArray(it, yuvData.size) }

    val frame = Frame2(
      data = nativeArray,
      width = yuvImage.width,
      height = yuvImage.height,
      imageInfo = imageInfo
    )

    enqueueFrame(frame)

    // Reports the queue state after this frame was added.
    return SuccessResult(
      CaptureState(
        when (hasEnoughFrames()) {
          true -> l3_2.Yes
          false -> l3_2.No
        }
      )
    )
  }

  /**
   * Encodes the photo like [processPhoto] and reports failures as [ErrorResult].
   */
  fun submitPhoto(photoJpegData: ByteArray, timestamp: Long): AbstractConfig =
    runCatching { processPhoto(photoJpegData, timestamp) }.fold(
      onSuccess = { SuccessResult(PhotoPayload(EncodedPhoto(it.bytes))) },
      onFailure = { e ->
        ErrorResult(
          when (e) {
            is w2_2 -> CaptureClosed
            is v2_2 -> FramesNotReady
            is w -> CaptureError
            is b0_2 -> ProcessingError
            is e3_2 -> FrameNotFound
            else -> UnknownError
          }
        )
      }
    )

  /**
   * Encodes the photo together with the queued frame that has [timestamp].
   * @param photoJpegData photo in JPEG
   * @param timestamp timestamp of the frame the photo belongs to
   * @return encoded photo
   */
  @Throws(e3_2::class, v2_2::class, w2_2::class)
  private fun processPhoto(photoJpegData: ByteArray, timestamp: Long): EncodedPhoto {
    // Checked before the timestamp is recorded, so a closed session leaves the timestamps
    // unchanged.
    synchronized(stateLock) { if (closed) throw w2_2() }
    timestamps[d_2.User] = System.currentTimeMillis()

    // without enough frames the capture stays pending until more frames are queued.
    return when {
      !hasEnoughFrames() -> {
        // The pending request is later served by captureLatest with no JPEG, so that avatar is
        // converted from a frame, not taken from this photo.
        synchronized(pendingLock) { pendingCapture = true }
        throw v2_2()
      }
      else -> encodeByTimestamp(photoJpegData, timestamp)
    }
  }

  @Throws(e3_2::class, v2_2::class)
  private fun encodeByTimestamp(photoJpegData: ByteArray, timestamp: Long): EncodedPhoto {
    val calculated: Frame2
    val retained: Frame2

    // Find the queued frame with the photo's timestamp and its pair.
    synchronized(queueLock) {
      val calc = frameQueue.value.frames().firstOrNull {
        // Only an exact timestamp match is accepted; a frame off by 1 ms is not found and e3_2 is
        // thrown.
        it.imageInfo.timing.timestamp() - timestamp == 0L
      }

      if (calc == null) throw e3_2()

      val pair = synchronized(queueLock) {
        frameQueue.value.pairOf(calc.key())
      }

      // A matching frame without a pair gives v2_2, not e3_2, so callers can tell "not yet paired"
      // from "no such frame".
      if (pair == null) throw v2_2()

      calculated = calc.duplicate()!!
      retained = pair.duplicate()!!
    }
    // Argument order matters: the pair is encoded as the photo stage and the matched frame
    // supplies the avatar size and the previews.
    return encodeFrame(d_2.User, retained, calculated, photoJpegData)
  }

  /**
   * Flushes the tracker unless the session is closed.
   */
  private fun flushTracker() {
    synchronized(stateLock) {
      if (closed) return
    }

    tracker.flush()
  }

  override fun close() {
    // Everything runs under stateLock and closed is set last; a repeated close returns at once,
    // and submitFrame waiting on the lock sees closed only after the queue is cleared.
    synchronized(stateLock) {
      if (closed) return

      synchronized(executorLock) {
        executor.shutdown()
      }

      tracker.close()

      synchronized(queueLock) {
        frameQueue.value.clear()
      }

      closed = true
    }
  }
}
