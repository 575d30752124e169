/*
 * Holds one column's ascending and descending scanner codes and which one is selected. create
 * chooses the ascending code only when it is requested and present, falls back to the descending
 * one, and yields no item when neither applies. toggleScanner flips between the two codes.
 */
package atws.activity.screenersv2.list

public data class ScreenerSortIdItem(
    public val columnId: String,
    public val scannerAsc: String?,
    public val scannerDesc: String?,
    public var selectedScanner: String // State
) {
    public fun isSortAscending(): Boolean {
        return selectedScanner == scannerAsc
    }

    public companion object {
        /**
         * Example: currentSortAsc true with scannerAsc null and scannerDesc "D" selects "D". With
         * scannerDesc also null it returns null.
         */
        public fun create(columnId: String, scannerAsc: String?, scannerDesc: String?, currentSortAsc: Boolean): ScreenerSortIdItem? {
            val selectedScanner = if (currentSortAsc && scannerAsc != null) {
                scannerAsc
            } else if (scannerDesc != null) {
                scannerDesc
            } else {
                return null
            }

            return ScreenerSortIdItem(
                columnId = columnId,
                scannerAsc = scannerAsc,
                scannerDesc = scannerDesc,
                selectedScanner = selectedScanner
            )
        }
    }

    /**
     * Returns false and keeps the selection when the opposite code is missing.
     */
    public fun toggleScanner(): Boolean {
        val scannerAsc = scannerAsc
        val scannerDesc = scannerDesc

        if (scannerAsc == null && scannerDesc == null) return false

        if (selectedScanner == scannerAsc) {
            scannerDesc?.let {
                selectedScanner = it
                return true
            }
            return false
        }
        if (selectedScanner == scannerDesc) {
            scannerAsc?.let {
                selectedScanner = it
                return true
            }
            return false
        }

        return true
    }
}
