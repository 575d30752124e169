/*
 * Reports, once while its suppression key is unset, how many local watchlists of the watchlist
 * page type exist and the most visible contracts held by any one of them. A contract is visible
 * when its row type is not hidden. The list count includes every watchlist, even those with no
 * visible contracts.
 */
package telemetry2

import atws.shared.activity.quotes.QuotePageType
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr
import atws.shared.persistent.LocalWatchlist as WatchlistRecord
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import app.quote.QuotePersistentItem
import java.util.Comparator
import java.util.function.Predicate

class WatchlistCountTelemetryEvent(component: String,
                                   action: String,
                                   @Expose @SerializedName("watchlist_count") private val watchlistCount: Long,
                                   @Expose @SerializedName("max_contract_count_in_list") private val maxContractCount: Long) : TelemetryEvent(component, action) {
    companion object {
        @JvmStatic
        fun sendWatchlistTelemetry() {
            if (isSuppressed(javaClass)) {
                return
            }

            val watchlists = WatchlistToCcpStorageMgr.getLocalWatchlists(QuotePageType.WATCHLIST)
            val filter = Predicate<QuotePersistentItem> { isVisible(it) }

            // With no watchlists the Optional is empty, so maxRecord is null and maxContracts
            // becomes 0. Example: lists with 3 of 5 visible and 4 of 4 visible give
            // watchlist_count 2 and max_contract_count_in_list 4.
            val maxRecord = watchlists.stream()
                .max(Comparator.comparingLong<WatchlistRecord> { it.countVisibleContracts(filter) })
                .orElse(null)
            val maxContracts = maxRecord?.contracts?.stream()?.filter(filter)?.count() ?: 0L

            sendEvent(createEvent(watchlists.size.toLong(), maxContracts), javaClass)
        }

        private fun createEvent(watchlistCount: Long, maxContractCount: Long): WatchlistCountTelemetryEvent {
            return WatchlistCountTelemetryEvent("watchlist.screen", "watchlist_count_telemetry", watchlistCount, maxContractCount)
        }

        private fun isVisible(persistentItem: QuotePersistentItem): Boolean {
            return !persistentItem.rowType.isHidden
        }

        private fun WatchlistRecord.countVisibleContracts(filter: Predicate<QuotePersistentItem>): Long {
            return contracts.stream().filter(filter).count()
        }
    }
}
