package com.lanlazo.renbedex.core

import android.graphics.ImageFormat
import android.graphics.PixelFormat

/**
 * Pixel layouts the document analysis reads, each with the format value a [Frame] carries for it.
 * NV21 keeps the camera's own value; RGBA and GRAY use values that no camera format takes.
 */
enum class ColorSpace(val value: Int) {
    NV21(ImageFormat.NV21),
    RGBA(PixelFormat.RGBA_8888),
    GRAY(ImageFormat.Y8);

    companion object {
        /**
         * @throws IllegalArgumentException for a value that is none of these layouts
         */
        @JvmStatic
        fun fromValue(value: Int): ColorSpace =
            entries.firstOrNull { it.value == value }
                ?: throw IllegalArgumentException("Unsupported color space: $value")
    }
}
