package app.capture

/**
 * A capture request, encoded ([CaptureRequest] bytes).
 */
class EncodedPhoto(val bytes: ByteArray)
