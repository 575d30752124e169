package atws.activity.quotes.edit2

import k7.I

internal suspend fun I.collectAllSelected(fragment: WatchlistEditorFragment) {
    // The cast throws ClassCastException unless the subscription is a WatchlistEditorSubscription.
    (fragment.subscription as WatchlistEditorSubscription).getAllSelectedState().collect { allSelected ->
        fragment.getBindingOf().selectAllCheckBox.isChecked = allSelected
    }
}
