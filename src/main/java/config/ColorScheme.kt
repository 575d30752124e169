package config

/**
 * Limits of the impact watchlists.
 */
object ColorScheme {
    /** The most quotes that one watchlist holds. */
    const val maxWatchlistItems: Int = 50
}
