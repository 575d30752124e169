package atws.activity.quotes.edit2

import k7.I
import n7.e_2

/**
 * The same subscription cast applies here and fails the same way.
 */
internal suspend fun I.collectEmptyState(fragment: WatchlistEditorFragment) {
    // The emitted value is ignored; every emission refreshes both views.
    e_2.h((fragment.subscription as WatchlistEditorSubscription).getEmptyState()) {
        fragment.refreshEmptyState()
        fragment.refreshSelectAll()
    }
}
