/*
 * Shows or dismisses the saving dialog in the fragment's child fragment manager.
 */
package atws.activity.quotes.edit2

import atws.app.R
import resources.StringResources
import utils.dialog.TwsLoadingDialogFragment

internal suspend fun handleSavingState(fragment: WatchlistEditorFragment, savingInProgress: Boolean) {
    if (savingInProgress) {
        TwsLoadingDialogFragment.showLoadingDialog(fragment.childFragmentManager, StringResources.getString(R.string.SAVING), "SAVE_IN_PROGRESS_DIALOG_FRAGMENT_TAG")
    } else {
        // Uses the same tag as the show call, so the dialog shown there is the one dismissed.
        TwsLoadingDialogFragment.dismissLoadingDialog(fragment.childFragmentManager, "SAVE_IN_PROGRESS_DIALOG_FRAGMENT_TAG")
    }
}
