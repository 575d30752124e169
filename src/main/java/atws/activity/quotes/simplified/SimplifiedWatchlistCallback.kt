package atws.activity.quotes.simplified

import state.ReadableState

/**
 * The toolbar side of the simplified watchlist subscription.
 */
interface SimplifiedWatchlistCallback {
    /**
     * Moves the rows to the next metric and stores the choice.
     */
    fun switchMetricType()

    fun refreshToolbar()

    fun currentToolbarState(): SimplifiedWatchlistToolbarState

    fun observeToolbarState(): ReadableState<SimplifiedWatchlistToolbarState>
}
