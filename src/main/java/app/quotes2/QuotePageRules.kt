/*
 * Decides whether a quote page allows adding or editing quotes, using the page's own flags and,
 * for scanners, the user's edit permission and filter validity.
 */
package app.quotes2

import control.Control
import editfilter.ScannerFiltersLogic

object QuotePageRules {
    @JvmStatic
    fun canAddQuote(quotePage: QuotePage): Boolean {
        // With maxRows rows, for example, adding is refused even on an eligible watchlist.
        return quotePage.isWatchlist && !quotePage.isMutable && quotePage.rows.size < QuotePage.maxRows
    }

    @JvmStatic
    fun canEditQuote(quotePage: QuotePage): Boolean {
        return if (quotePage.isWatchlist) {
            !quotePage.isMutable && !quotePage.allHidden()
        } else {
            // Pages that are neither watchlists nor scanners can never be edited.
            quotePage.isScanner && Control.instance().authStore().isScannerEditAllowed() && !quotePage.isMutable && ScannerFiltersLogic.isValidScanner(quotePage.filter)
        }
    }
}
