package app.capture

/**
 * What is known of a camera frame besides its pixels: when it was taken and how far it must be
 * turned to be upright.
 */
class ImageInfo2(val timing: Timing, val rotationDegrees: Int) {

    /** When a frame was taken, on the camera's clock. */
    class Timing(private val timestamp: Long) {
        fun timestamp(): Long = timestamp
    }
}
