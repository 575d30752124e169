package app.wrapper

/**
 * Event that opens the industry selector with the given industry selected (null: none).
 */
class StringValue(val value: String?)
