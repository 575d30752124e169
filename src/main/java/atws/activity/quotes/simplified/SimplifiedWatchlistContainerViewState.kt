/*
 * Carries the selected metric and whether the toolbar shows an edit icon.
 */
package atws.activity.quotes.simplified

data class SimplifiedWatchlistContainerViewState(
    val selectedMetric: MetricType,
    val showEditIconInToolbar: Boolean
)
