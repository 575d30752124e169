package app.reserved

/**
 * Event that asks for the delete-screener warning. Not a data class, so each new event makes the
 * state compare unequal.
 */
class ReservedMarker
