/*
 * Sets the select-all checkbox from each value the subscription's all-selected flow emits.
 */
package atws.activity.quotes.edit2

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.collectAllSelected(fragment: WatchlistEditorFragment) {
    (fragment.subscription as WatchlistEditorSubscription).getAllSelectedState().collect { allSelected ->
        fragment.getBindingOf().selectAllCheckBox.isChecked = allSelected
    }
}
