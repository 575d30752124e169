/*
 * Implements Frame over an in-memory byte array with its size, format and rotation; equality
 * requires the same byte array instance, while hashing uses the array's contents.
 */
package com.lanlazo.renbedex.core.internal

import android.util.Size
import com.lanlazo.renbedex.core.Frame

/**
 * @suppress
 */
data class FrameWrapper(
    override val imageSize: Size,
    override val imageFormat: Int,
    override val rotationDegrees: Int,
    override val imageBytes: ByteArray
) : Frame {
    override fun close() {
        // No-op
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FrameWrapper) return false

        if (imageSize != other.imageSize) return false
        if (imageFormat != other.imageFormat) return false
        if (rotationDegrees != other.rotationDegrees) return false
        // Identity check: a copied array with identical bytes makes the frames unequal.
        if (imageBytes !== other.imageBytes) return false

        return true
    }

    override fun hashCode(): Int {
        var result = imageSize.hashCode()
        result = 31 * result + imageFormat
        result = 31 * result + rotationDegrees
        result = 31 * result + imageBytes.contentHashCode()
        return result
    }
}
