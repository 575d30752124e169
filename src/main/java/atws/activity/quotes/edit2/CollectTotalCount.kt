/*
 * On each total-count emission, sets the select-all label to its string plus the total in
 * parentheses, such as "(12)".
 */
package atws.activity.quotes.edit2

import atws.app.R
import kotlinx.coroutines.CoroutineScope
import resources.StringResources

internal suspend fun CoroutineScope.collectTotalCount(fragment: WatchlistEditorFragment) {
    (fragment.subscription as WatchlistEditorSubscription).getTotalCountState().collect { total ->
        fragment.getBindingOf().selectAllText.text = "${StringResources.getString(R.string.SELECT_ALL)} ($total)"
    }
}
