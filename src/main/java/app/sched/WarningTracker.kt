package app.sched

import com.lanlazo.renbedex.core.UserAction

/**
 * Tracks how often each warning occurs across captured frames.
 */
class WarningTracker {

    /**
     * Empty companion object; the class has no shared constants.
     */
    companion object

    private var frameCount = 0
    private var counts = createCounts()

    private class WarningCountComparator : Comparator<Map.Entry<UserAction, Int>> {
        override fun compare(o1: Map.Entry<UserAction, Int>, o2: Map.Entry<UserAction, Int>): Int {
            // Arguments are swapped so that higher counts sort first.
            return compareValues(o2.value, o1.value)
        }
    }

    /**
     * Records warnings from a single frame. Ignores warnings that are not tracked.
     * Call once per frame with all warnings from that frame.
     */
    fun recordWarnings(warnings: List<UserAction>) {
        // Frames with no warnings still count, which lowers every percentage.
        frameCount++
        for (warning in warnings) {
            // Only keys from createCounts are tracked. A warning repeated in one frame's list is
            // counted each time, so a percentage can exceed 100.
            if (counts.containsKey(warning)) {
                val count = counts.getValue(warning)
                counts[warning] = count + 1
            }
        }
    }

    /**
     * Returns top warnings that appeared in at least [minOccurrencePercent] % of frames,
     * sorted by frequency (highest first), at most [maxCount] of them.
     * Returns list containing UserAction.NONE if no warnings meet the criteria.
     */
    fun getTopWarnings(maxCount: Int, minOccurrencePercent: Int): List<UserAction> {
        // mutableMapOf keeps createCounts order, and the stable sort keeps that order for equal
        // counts.
        val topOccurringWarnings = mutableMapOf<UserAction, Int>()
        for ((warning, count) in counts) {
            // A warning seen in 7 of 20 frames scores 35 and passes a threshold of 35.
            if (percentOf(count) >= minOccurrencePercent) {
                topOccurringWarnings[warning] = count
            }
        }
        return if (topOccurringWarnings.isEmpty()) {
            // No significant warnings for this capture
            listOf(UserAction.NONE)
        } else {
            // Sort by highest occurrences. Ties keep insertion order.
            val sorted = topOccurringWarnings.entries
                .sortedWith(WarningCountComparator())
                .map { it.key }
            // A maxCount of 0 returns an empty list rather than NONE.
            if (sorted.size > maxCount) sorted.subList(0, maxCount) else sorted
        }
    }

    /**
     * Calculate % occurrence in frames.
     */
    fun percentOf(instances: Int): Int {
        // Truncates toward zero, so 2 of 3 frames scores 66, not 67. With no frames every warning
        // scores 0.
        return if (frameCount == 0) 0 else (instances.toFloat() / frameCount.toFloat() * 100).toInt()
    }

    /**
     * Sets all counts to 0 and frameCount = 0.
     */
    fun reset() {
        // A new map replaces the old one, so no earlier counts survive.
        counts = createCounts()
        frameCount = 0
    }

    /**
     * Adding a UserAction here is what lets recordWarnings count it.
     */
    fun createCounts() : MutableMap<UserAction, Int> {
        return mutableMapOf(
            UserAction.Document.NOT_FOUND to 0,
            UserAction.Document.STRAIGHTEN to 0,
            UserAction.Document.USE_DARK_BACKGROUND to 0,
            UserAction.Document.TOO_FAR to 0,
            UserAction.Document.TOO_CLOSE to 0,
            UserAction.Document.TOO_DARK to 0,
            UserAction.Document.TOO_BRIGHT to 0,
            UserAction.Document.REDUCE_GLARE to 0,
            UserAction.Document.USE_PLAIN_BACKGROUND to 0,
            UserAction.Document.WRONG_DOCUMENT to 0,
            UserAction.Document.MRZ_NOT_FOUND to 0,
            UserAction.Face.NOT_FOUND to 0,
            UserAction.Face.STRAIGHTEN to 0,
            UserAction.Face.MULTIPLE_FACES to 0,
            UserAction.Face.TOO_FAR to 0,
            UserAction.Face.TOO_CLOSE to 0,
            UserAction.Face.OPEN_EYES to 0,
            UserAction.Barcode.NOT_FOUND to 0,
        )
    }
}
