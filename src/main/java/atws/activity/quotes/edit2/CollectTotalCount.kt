package atws.activity.quotes.edit2

import atws.app.R
import k7.I
import n7.e_2
import resources.StringResources

internal suspend fun I.collectTotalCount(fragment: WatchlistEditorFragment) {
    // For total 12 the label reads "<SELECT_ALL> (12)".
    e_2.h((fragment.subscription as WatchlistEditorSubscription).getTotalCountState()) { total ->
        fragment.getBindingOf().selectAllText.text = "${StringResources.getString(R.string.SELECT_ALL)} ($total)"
    }
}
