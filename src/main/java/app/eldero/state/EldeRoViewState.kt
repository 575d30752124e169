package app.eldero.state

import atws.activity.screenersv2.eldero.ISavedScreenerItem
import utils.RequestState

/**
 * What the saved screeners page shows: the saved screeners, how their loading goes, and the
 * one-time events the page acts on and then clears (open a screener's table, scroll to the top).
 * otherTabs are the screener home's other tabs, offered when the list is empty.
 */
data class EldeRoViewState(
    val list: List<ISavedScreenerItem> = emptyList(),
    val requestState: RequestState = RequestState.NotQueued,
    val openSavedScreenerTableEvent: OpenSavedScreenerTableEvent? = null,
    val scrollToTopEvent: ScrollToTopEvent? = null,
    val otherTabs: List<String> = emptyList()
) {
    /**
     * Open the table of the saved screener with this id and name.
     */
    data class OpenSavedScreenerTableEvent(val savedScreenerId: String, val savedScreenerName: String)

    /**
     * The list changed so that its top should show; each event is a new object.
     */
    class ScrollToTopEvent
}
