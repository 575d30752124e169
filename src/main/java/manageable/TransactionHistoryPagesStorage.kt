package manageable

import atws.app.R
import atws.shared.persistent.UserPersistentStorage
import atws.shared.transactionhistory.TransactionHistoryMode
import atws.shared.transactionhistory.TransactionHistoryPageType
import prefs.SharedPrefs
import resources.StringResources

/**
 * The order and visibility of the transaction history's pages, as the manage items screen edits
 * them. Pages that the history's mode (stored by the history before it opens the screen) doesn't
 * show are kept aside. The properties are getters, because the base loads the state while it is
 * built.
 */
class TransactionHistoryPagesStorage : ManageableItemsBase(KEY) {

    public override val title: String
        get() = StringResources.getString(R.string.MANAGE_TABS)

    override val maxVisibleItems: Int
        get() = TransactionHistoryPageType.entries.size

    override val itemFlags: Map<String, Boolean>
        get() = emptyMap()

    override val itemTitles: Map<String, String>
        get() = TransactionHistoryPageType.entries.associate { it.codeName() to it.title() }

    override val visibilityMap: Map<String, Boolean>
        get() {
            val pages = TransactionHistoryPageType.modePages(TransactionHistoryMode.safeGetModeByName(SharedPrefs.INSTANCE.getString("atws.activity.transactionhistory.mode")))
            return TransactionHistoryPageType.entries.associate { it.codeName() to (it in pages) }
        }

    /**
     * A reset brings back every page, in their default order.
     */
    override fun prepareReload() {
        UserPersistentStorage.getSettings()?.let { StorageDefaults.writeTransactionHistoryDefaults(it) }
    }

    companion object {
        const val KEY = "TRANSACTION_HISTORY_PAGES"
    }
}
