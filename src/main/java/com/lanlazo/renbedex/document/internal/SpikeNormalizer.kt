package com.lanlazo.renbedex.document.internal

/**
 * Tells a measurement that has only just risen to its threshold from one that stays there. The
 * vendor's native normalizer is not part of this program; this keeps the same rule: a value at or
 * above [threshold] counts as a spike until it has held for [tolerance] frames in a row.
 */
class SpikeNormalizer(private val threshold: Int, private val tolerance: Int) {

    private var framesAtThreshold = 0

    /**
     * Records [value] for this frame.
     *
     * @return true when the value reached the threshold too recently to be trusted
     */
    fun checkIfSpikeCausedByNormalizer(value: Int): Boolean {
        if (value < threshold) {
            framesAtThreshold = 0
            return false
        }
        framesAtThreshold++
        return framesAtThreshold < tolerance
    }
}
