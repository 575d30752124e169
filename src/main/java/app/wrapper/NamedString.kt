package app.wrapper

/**
 * Event that opens the theme selector with the named theme selected (null: none).
 */
class NamedString(val name: String?)
