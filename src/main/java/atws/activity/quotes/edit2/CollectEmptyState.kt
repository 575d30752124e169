package atws.activity.quotes.edit2

import kotlinx.coroutines.CoroutineScope

/**
 * The same subscription cast applies here and fails the same way.
 */
internal suspend fun CoroutineScope.collectEmptyState(fragment: WatchlistEditorFragment) {
    // The emitted value is ignored; every emission refreshes both views.
    (fragment.subscription as WatchlistEditorSubscription).getEmptyState().collect {
        fragment.refreshEmptyState()
        fragment.refreshSelectAll()
    }
}
