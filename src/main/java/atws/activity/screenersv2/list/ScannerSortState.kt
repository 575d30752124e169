/*
 * Holds the sort items on offer and the selected one, found by column id or by ascending or
 * descending scanner id.
 */
package atws.activity.screenersv2.list

class ScannerSortState {

    constructor()

    var selectedSort: ScreenerSortIdItem? = null
        private set
    private var items: Set<ScreenerSortIdItem> = setOf()

    /**
     * Returns false for an unknown column. Selecting the current column again returns whatever
     * toggleScanner returns, and any other column becomes the selection and returns true.
     */
    fun selectColumn(columnId: String): Boolean {
        val k = items.firstOrNull { it.columnId == columnId }
        return if (k != null) {
            val selectedSort = selectedSort
            val result = if (selectedSort != null && selectedSort.columnId == k.columnId) {
                selectedSort.toggleScanner()
            } else {
                this.selectedSort = k
                true
            }
            result
        } else false
    }

    fun selectScannerSort(scannerSortId: String) {
        // An unknown id changes nothing; a matching item is flipped to that direction if needed.
        items.firstOrNull { it.scannerAsc == scannerSortId || it.scannerDesc == scannerSortId }?.let {
            if (it.selectedScanner != scannerSortId) {
                it.toggleScanner()
            }
            selectedSort = it
        }
    }

    fun updateItems(items: Set<ScreenerSortIdItem>, defaultSortId: String?) {
        this.items = items
        // A selection whose column is gone falls back to the item for defaultSortId, or to null.
        // With no prior selection, none is chosen.
        this.selectedSort?.let { selectedSort ->
            if (items.firstOrNull { it.columnId == selectedSort.columnId } == null) {
                this.selectedSort = items.firstOrNull { it.scannerAsc == defaultSortId || it.scannerDesc == defaultSortId }
            }
        }
    }
}
