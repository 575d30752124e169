/*
 * Stretches base column widths to fill the available width and serves them through RowSource. If
 * the base total is narrower than the space, the surplus is split evenly over the columns not
 * flagged as margins, and any division remainder goes to the last column. Otherwise the base
 * widths stay as they are. The RowSource getters carry layout values rather than indexes, and the
 * other grid classes read them with these meanings.
 */
package app.grid

class ColumnWidthLayout(private val widthData: ColumnWidthData, private val availableWidth: Int) : RowSource {

    private val baseWidths = widthData.columnWidthList

    private var widths = baseWidths

    private val baseTotal = baseWidths.sum()
    private var totalWidth: Int = baseTotal
    /**
     * Number of leading columns shown as visible; RecyclerTableLogic.updateScale sets it.
     */
    var scale = 1

    init {
        if (baseWidths.isNotEmpty()) {
            if (availableWidth > baseTotal) {
                val extraWidth = availableWidth - baseTotal

                var marginalizedCount = baseWidths.size
                if (widthData.isFirstColumnMargin) {
                    marginalizedCount -= 1
                }
                if (widthData.isLastColumnMargin) {
                    marginalizedCount -= 1
                }

                // Example: widths 100, 50, 50, available 401, first column a margin. Extra is 201,
                // split over 2 columns at 100 each, giving 100, 150, 150 (total 400). Step 230
                // then adds the remaining 1 to the last column. If every column is a margin, the
                // per-column share is 0 and the whole surplus goes to the last column, even a
                // flagged one.
                val additionalWidthPerColumn = if (marginalizedCount > 0) extraWidth / marginalizedCount else 0
                val fitWidths = ArrayList<Int>()
                var resultWidth = 0
                baseWidths.forEachIndexed { index, width ->
                    val additionalWidth = if ((index == 0 && widthData.isFirstColumnMargin) || (index == baseWidths.size - 1 && widthData.isLastColumnMargin)) {
                        0
                    } else {
                        additionalWidthPerColumn
                    }
                    val newWidth = width + additionalWidth
                    fitWidths.add(newWidth)
                    resultWidth += newWidth
                }

                if (availableWidth > resultWidth) {
                    val last = fitWidths.size - 1
                    val lastAdditionalWidth = availableWidth - resultWidth
                    fitWidths[last] = fitWidths[last] + lastAdditionalWidth
                    resultWidth += lastAdditionalWidth
                }

                totalWidth = resultWidth
                widths = fitWidths
            }
        }
    }

    /**
     * The getters read the stretched widths set by init; getVisibleCount reflects the current scale.
     */
    override fun rowAt(i: Int): Int = if (baseWidths.isEmpty()) 0 else widths[i]
    /**
     * getFirstIndex returns the available width, getLastIndex the column count, and
     * getScrollOffset the total stretched width.
     */
    override fun getFirstIndex(): Int = availableWidth
    override fun getLastIndex(): Int = baseWidths.size
    override fun getItems(): List<Int> = widths
    override fun getScrollOffset(): Int = totalWidth
    override fun getVisibleCount(): Int = scale
}
