package atws.activity.alerts

/**
 * The user starts to create an alert.
 */
class AlertCreate() : AlertCreateEvent
