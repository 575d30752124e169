package screenerstate

/**
 * The sort column of a saved screener table changed; the table is shown again from the top.
 */
class ColumnSortChangedEvent
