package layout.debug

/**
 * Message of a row click event, used as trigger.
 */
class ClickMessage(val msg: String)
