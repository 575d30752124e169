package atws.activity.alerts

/**
 * The alert list changed as a whole; the screen shows it again.
 */
interface AlertsUpdatedEvent
