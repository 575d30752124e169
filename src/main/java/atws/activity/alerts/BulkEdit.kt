package atws.activity.alerts

/**
 * Bulk edit was turned on or off.
 */
class BulkEdit() : BulkEditEvent
