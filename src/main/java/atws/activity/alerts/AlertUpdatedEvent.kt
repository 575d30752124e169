package atws.activity.alerts

/**
 * One shown alert changed; index is its row in the shown list, or -1 when it is not shown.
 */
interface AlertUpdatedEvent {
    val index: Int
}
