/*
 * Holds a save outcome: the message and whether it succeeded.
 */
package app.watchlist.sheet

data class SaveResultEvent(val message: String, val isSuccess: Boolean)
