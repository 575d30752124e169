package app.eldero.edit

import app.reserved.RequestStateEvent
import utils.RequestState

/**
 * What the saved screeners editor shows: how loading the list goes, and the one-time event of a
 * change in saving, cleared once the screen has acted on it.
 */
data class SavedScreenerEditViewState(
    val listRequestState: RequestState,
    val savingRequestStateChangedEvent: RequestStateEvent?
)
