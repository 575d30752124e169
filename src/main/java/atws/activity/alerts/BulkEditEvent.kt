package atws.activity.alerts

/**
 * Bulk edit was turned on or off.
 */
interface BulkEditEvent
