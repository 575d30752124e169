/*
 * Pairs a request state with an optional saved screener id.
 */
package albevik

import utils.RequestState

class SavingRequestStateChangedEvent(
    val requestState: RequestState,
    val savedScreenerId: String?,
)
