/*
 * Screen state holding the group orders, an unsynced flag and a pending redraw event.
 */
package app.oca

data class OneCancelsAnotherViewState(
    val orders: List<OcaOrder>,
    val isModified: Boolean,
    var ordersUpdatedEvent: EmptyHolder?,
)
