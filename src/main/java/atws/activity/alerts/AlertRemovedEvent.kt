package atws.activity.alerts

/**
 * An alert was removed; code is the row it had in the shown list, or -1 when it was not shown.
 */
interface AlertRemovedEvent {
    val code: Int
}
