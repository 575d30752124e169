/*
 * On a non-null unsaved-changes event, clears it from the subscription first, then shows the
 * dialog built by createRetryDialog in the fragment's child fragment manager under a fixed tag;
 * null does nothing.
 */
package atws.activity.quotes.edit2

import utils.dialog.TwsDialogFragment
import utils.dialog.TwsDialogFragmentParams

class UnsavedChangesEventCollector(fragment: WatchlistEditorFragment) {
    private val fragment: WatchlistEditorFragment = fragment

    suspend operator fun invoke(event: WatchlistEditorSubscription.UnsavedChangesEvent?) {
        if (event != null) {
            fragment.subscription.clearUnsavedChangesEvent()
            TwsDialogFragment.show(
                fm = fragment.childFragmentManager,
                params = TwsDialogFragmentParams.FACTORY.createRetryDialog(),
                tag = "SAVE_CHANGES_DIALOG_FRAGMENT_TAG"
            )
        }
    }
}
