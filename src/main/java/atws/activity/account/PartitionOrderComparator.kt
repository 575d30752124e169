package atws.activity.account

import kotlin.comparisons.compareValues

/**
 * This comparator uses the index based mapping in the constructor parameter to determine order
 * Elements missing from the mapping get the index -1
 */
class PartitionOrderComparator(private val order: Map<String, Int>): Comparator<PortfolioRibbonData> {
    override fun compare(o1: PortfolioRibbonData, o2: PortfolioRibbonData): Int {
        // Unmapped ids get -1, so they sort before every mapped id; with {a=0}, any other id comes
        // before "a".
        val orderFirst = order[o1.id] ?: -1
        val orderSecond = order[o2.id] ?: -1
        return compareValues(orderFirst, orderSecond)
    }
}
