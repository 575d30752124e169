package atws.activity.alerts

/**
 * The user starts to create an alert.
 */
interface AlertCreateEvent
