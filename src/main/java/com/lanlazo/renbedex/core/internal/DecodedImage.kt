/*
 * Holds decoded image bytes with width, height and bytes per pixel; equality needs the same array
 * instance and matching dimensions.
 */
package com.lanlazo.renbedex.core.internal

import java.util.Arrays

/**
 * Decoded Image
 *
 * Internal data class containing a decoded image's data and its dimensions.
 */
data class DecodedImage(
    val data: ByteArray,
    val width: Int,
    val height: Int,
    val bytesPerPixel: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DecodedImage) return false

        // Compares array identity, not contents, so a copied array with identical pixels makes the
        // images unequal.
        if (data !== other.data) return false
        if (width != other.width) return false
        if (height != other.height) return false
        return bytesPerPixel == other.bytesPerPixel
    }

    override fun hashCode(): Int {
        // Hashes array contents, so equal images, which share one array, always get equal hashes.
        var result = Arrays.hashCode(data)
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + bytesPerPixel
        return result
    }
}
