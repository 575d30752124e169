/*
 * Refreshes the bottom panel and rewrites the delete and save labels with each new selected count.
 */
package atws.activity.quotes.edit2

import atws.app.R
import kotlinx.coroutines.CoroutineScope
import resources.StringResources

internal suspend fun CoroutineScope.collectSelectedCount(fragment: WatchlistEditorFragment) {
    (fragment.subscription as WatchlistEditorSubscription).getSelectedCountState().collect { count ->
        fragment.refreshBottomPanel()
        "($count)".let { tmpCount ->
            with(fragment.getBindingOf()) {
                // A count of 3 gives the delete string followed by " (3)".
                deleteButton.text = "${StringResources.getString(R.string.DELETE_SELECTED)} $tmpCount"
                // The same "(3)" fills the save string's format argument.
                saveButton.text = StringResources.getString(R.string.SAVE_SELECTED_X_TO, tmpCount)
            }
        }
    }
}
