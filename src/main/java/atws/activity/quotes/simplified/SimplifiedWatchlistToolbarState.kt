package atws.activity.quotes.simplified

/**
 * Toolbar of the simplified watchlist: the metric shown on the rows and whether the edit icon is
 * shown.
 */
data class SimplifiedWatchlistToolbarState(
    val metricType: MetricType,
    val editIconVisible: Boolean
)
