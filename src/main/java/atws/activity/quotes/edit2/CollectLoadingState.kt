/*
 * On each loading-state emission, updates the loading controller and progress view, then reruns
 * the fragment's select-all, bottom-panel, text-input and empty-state refreshes.
 */
package atws.activity.quotes.edit2

import android.view.View
import kotlinx.coroutines.CoroutineScope

/**
 * Suspends while the loading flow keeps being collected.
 */
internal suspend fun CoroutineScope.collectLoadingState(fragment: WatchlistEditorFragment) {
    (fragment.subscription as WatchlistEditorSubscription).getLoadingState().collect { isLoading ->
        val bnd = fragment.getBindingOf()
        bnd.loadingController.setLoading(isLoading)
        fragment.refreshSelectAll()
        bnd.progressView.visibility = if (isLoading) View.GONE else View.VISIBLE
        fragment.refreshBottomPanel()
        fragment.refreshTextInput()
        fragment.refreshEmptyState()
    }
}
