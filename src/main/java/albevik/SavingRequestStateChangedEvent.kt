package albevik

import utils.RequestState

/**
 * savedScreenerId is nullable, so check it before use.
 */
internal class SavingRequestStateChangedEvent(
    val requestState: RequestState,
    val savedScreenerId: String?,
)
