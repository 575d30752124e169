/*
 * Display state for the exchange selector: the shown text, whether tapping selects, and whether it
 * appears at all.
 */
package app.marker

data class EventContractMultiExchangeSelectorViewState(
        val value: String,
        val isSelectionEnabled: Boolean,
        val shouldShow: Boolean
)
