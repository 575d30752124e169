package atws.activity.alerts

/**
 * The selection of rows in bulk edit changed.
 */
interface BulkEditSelectEvent
