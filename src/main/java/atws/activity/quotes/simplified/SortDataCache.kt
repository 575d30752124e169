/*
 * Holds sort settings for each quote page in memory, keyed by the page name or id, for the life of
 * the process. Entries are read, replaced, removed or all cleared.
 */
package atws.activity.quotes.simplified

import app.quotes2.QuotePage

internal object SortDataCache {

    private var cache = mutableMapOf<String, SortData>()

    fun getSortData(quotePage: QuotePage): SortData? = cache[quotePage.pageNameOrId()]

    fun clear() {
        cache.clear()
    }

    /**
     * A null sortData removes the page's entry instead of storing it, so getSortData then returns
     * null.
     */
    fun put(quotePage: QuotePage, sortData: SortData?) {
        val id = quotePage.pageNameOrId()
        sortData?.also {
            cache[id] = it
        } ?: run {
            cache.remove(id)
        }
    }

    data class SortData(
        val sortType: SimplifiedWatchlistSubscriptionLogic.SortType,
        val ascending: Boolean
    ) {
        override fun toString() = "SimplifiedWatchlistSortData(sortType=$sortType, ascending=$ascending)"
    }
}
