package app.screener.criteria

/**
 * Tells the criteria list to scroll back to its top; the state holds it until the list has
 * reacted.
 */
class OrderTypeItem
