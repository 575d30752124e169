package app.screener.criteria

/**
 * Tells the criteria selector to open its search panel; the state holds it until the screen has
 * reacted.
 */
class OpenSearchPanelEvent
