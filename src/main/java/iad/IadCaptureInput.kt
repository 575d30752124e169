package iad

/**
 * The photo of a face capture (JPEG) with the timestamp of the camera frame it was taken from.
 */
class IadCaptureInput(val bytes: ByteArray, val timestamp: Long)
