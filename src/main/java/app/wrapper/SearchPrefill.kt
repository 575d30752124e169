/*
 * Holds the text to prefill; ScreenerListViewState carries it in openSaveScreenerDialogEvent.
 */
package app.wrapper

class SearchPrefill(
    val prefillText: String
)
