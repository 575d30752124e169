package atws.impact.search.scanner

import android.view.View

/**
 * The chosen filter options as the instruments screen shows them: one chip each.
 */
object ScannerOptions {

    /**
     * A chosen option with the id of its chip, the chip text and the token the instruments are
     * requested with.
     */
    class OptionItem(val option: ScannerFiltersSubscription.ScannerFilterOption) {
        val id: Int = View.generateViewId()
        val text: String = option.displayValue ?: option.value ?: option.code
        val symbol: String = option.id
    }
}
