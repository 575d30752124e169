package atws.activity.quotes.edit2

import k7.I
import n7.e_2

internal suspend fun I.collectAllSelected(fragment: WatchlistEditorFragment) {
    // The cast throws ClassCastException unless the subscription is a WatchlistEditorSubscription.
    e_2.h((fragment.subscription as WatchlistEditorSubscription).getAllSelectedState()) { allSelected ->
        fragment.getBindingOf().selectAllCheckBox.isChecked = allSelected
    }
}
