/*
 * Holds the toolbar title, action icon and action button state; the two click-event fields are
 * vars so they can be cleared in place.
 */
package app.reserved

data class ToolbarSharedViewState(
    val titleText: String?,

    val actionIconResId: Int,
    val isActionIconVisible: Boolean,

    val isActionButtonVisible: Boolean,
    val actionButtonText: String,

    var actionButtonClickedEvent: AlertEvent?,
    var actionIconClickedEvent: DirectDebitAccount?
)
