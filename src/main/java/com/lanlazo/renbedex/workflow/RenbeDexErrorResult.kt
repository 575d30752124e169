package com.lanlazo.renbedex.workflow

/**
 * Why a capture session ended without a result. [a] gives the reason's name.
 */
class RenbeDexErrorResult(val reason: Reason) {

    fun a(): String = reason.name

    override fun toString(): String = "RenbeDexErrorResult($reason)"

    enum class Reason {
        /** The licence key cannot be read, has expired or does not grant the capture. */
        LICENSE,
        /** The camera permission was refused. */
        CAMERA_PERMISSION_DENIED,
        /** The device has no camera that can be opened. */
        CAMERA_NOT_AVAILABLE,
        /** No camera meets what the capture needs. */
        INSUFFICIENT_CAMERA,
        /** The camera failed while starting or taking the photo. */
        CAMERA_FAILED,
        /** The frames cannot be analysed (analysis not granted or image format not supported). */
        ANALYSIS_UNAVAILABLE,
    }
}
