package app.trades

/**
 * Tells the trades sort sheet to close once a sort method was chosen; the state holds it until the
 * sheet has reacted.
 */
class CloseSortBottomSheetEvent
