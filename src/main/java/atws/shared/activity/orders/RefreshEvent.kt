package atws.shared.activity.orders

/**
 * Event of a condition screen's state: data arrived, the screen redraws with it.
 */
class RefreshEvent
