/*
 * On a non-null max-items event, clears it from the subscription, then shows the dialog built by
 * createDeleteDialog in the fragment's child fragment manager under a fixed tag; null events are
 * ignored.
 */
package atws.activity.quotes.edit2

import utils.dialog.TwsDialogFragment
import utils.dialog.TwsDialogFragmentParams

class MaxItemsEventCollector(fragment: WatchlistEditorFragment) {
    private val fragment: WatchlistEditorFragment = fragment

    suspend operator fun invoke(event: WatchlistEditorSubscription.MaxItemsEvent?) {
        if (event != null) {
            fragment.subscription.clearMaxItemsEvent()
            TwsDialogFragment.show(
                fragment.childFragmentManager,
                params = TwsDialogFragmentParams.FACTORY.createDeleteDialog(),
                tag = "DELETE_SELECTED_CONFIRMATION_DIALOG_FRAGMENT_TAG"
            )
        }
    }
}
