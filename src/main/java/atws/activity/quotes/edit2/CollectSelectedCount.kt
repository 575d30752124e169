package atws.activity.quotes.edit2

import atws.app.R
import k7.I
import n7.e_2
import resources.StringResources

internal suspend fun I.collectSelectedCount(fragment: WatchlistEditorFragment) {
    e_2.h((fragment.subscription as WatchlistEditorSubscription).getSelectedCountState()) { count ->
        fragment.refreshBottomPanel()
        "($count)".let { tmpCount ->
            with(fragment.getBindingOf()) {
                deleteButton.text = "${StringResources.getString(R.string.DELETE_SELECTED)} $tmpCount"
                saveButton.text = StringResources.getString(R.string.SAVE_SELECTED_X_TO, tmpCount)
            }
        }
    }
}
