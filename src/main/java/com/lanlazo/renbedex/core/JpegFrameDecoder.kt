package com.lanlazo.renbedex.core

import com.lanlazo.renbedex.core.internal.ImageConverterNativeWrapper

object JpegFrameDecoder {
    private var logger = MibiData.getSessionLogger()

    private val converter = ImageConverterNativeWrapper()

    // Whether the native converter is usable; a failure is logged once at startup
    private val supported: Boolean = converter.isAvailable().also {
        if (!it) {
            logger.logEvent("EFULL")
        }
    }

    // Refresh the session logger if it is no longer current and log the failure again
    fun reinitLogger() {
        // Logs once per session logger rather than on every failed decode.
        if (!logger.isCurrent()) {
            logger = MibiData.getSessionLogger()
            logger.logEvent("EFULL")
        }
    }

    /**
     * @return a decoded frame from a JPEG image, or null if not supported
     */
    @JvmStatic
    fun decode(jpg: ByteArray, flip: Boolean = false): Frame? = if (supported) {
        converter.decodeJpeg(jpg, flip)
    } else {
        reinitLogger()
        null
    }
}
