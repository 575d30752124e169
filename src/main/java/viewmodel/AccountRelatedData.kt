/*
 * Builds the storage for the manage items screen once, when the view model is made, choosing it by
 * the key in the screen's arguments.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import atws.ui.manageitems.ManageItemsActivity
import manageable.ManageableItemsBase
import manageable.PortfolioRibbonItemsStorage
import manageable.TransactionHistoryPagesStorage

/**
 * The state of the manage items screen: the storage named by the key in its arguments.
 */
class AccountRelatedData(application: Application, handle: SavedStateHandle) : AndroidViewModel(application) {

    /**
     * The key is read from the saved state handle. A missing key reads as null, and null or any
     * unknown key throws here, so the view model is never made without a storage.
     */
    val storage: ManageableItemsBase = when (val key = handle.get<String>(ManageItemsActivity.STORAGE_KEY_ARGUMENT)) {
        PortfolioRibbonItemsStorage.KEY -> PortfolioRibbonItemsStorage()
        TransactionHistoryPagesStorage.KEY -> TransactionHistoryPagesStorage()
        else -> throw IllegalArgumentException("No manageable items stored under $key")
    }
}
