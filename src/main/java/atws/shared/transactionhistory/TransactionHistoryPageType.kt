package atws.shared.transactionhistory

import atws.app.R
import atws.shared.persistent.UserPersistentStorage
import control.AllowedFeatures
import control.Control
import resources.StringResources

/**
 * The pages of the transaction history screen. The code name is what is stored (the chosen tab,
 * the page order); order management shows trades, orders and recurring investments, the transfer
 * history shows the money movements.
 */
enum class TransactionHistoryPageType(private val codeName: String, private val titleRes: Int, private val orderManagement: Boolean) {
    TRADES("trades", R.string.TRADES, true),
    ORDERS("orders", R.string.ORDERS, true),
    RECURRING("recurring", R.string.RECURRING, true),
    TRANSACTIONS("transactions", R.string.TRANSFERS, false),
    DIRECT_DEBITS("direct_debits", R.string.DIRECT_DEBITS, false),
    CHECK_HISTORY("check_history", R.string.CHECK_HISTORY, false),
    CARBON_TRANSACTIONS("carbon_transactions", R.string.CARBON_OFFSETS, false);

    fun codeName(): String = codeName

    fun title(): String = StringResources.getString(titleRes)

    /**
     * The page can be shown: the transactions tab is allowed; the money movement pages also need the
     * transaction manager, the carbon offsets page the carbon offsets of the account (as the menu offers them).
     */
    fun enabled(): Boolean = Control.getInstance().isTransactionHistoryAllowed() &&
        (orderManagement || Control.getInstance().isTransactionManagerEnabled()) &&
        (this != CARBON_TRANSACTIONS || AllowedFeatures.isImpactCarbonOffsetsAllowed() && Control.getInstance().currentAccount()?.hasCarbonOffsets() == true)

    companion object {
        @JvmStatic
        fun byCodeName(codeName: String?): TransactionHistoryPageType? =
            entries.firstOrNull { it.codeName.equals(codeName, ignoreCase = true) || it.name.equals(codeName, ignoreCase = true) }

        /**
         * The pages of the mode; opened for given trades (history arguments) only the trade and
         * order pages make sense.
         */
        @JvmStatic
        fun getPages(hasHistoryArguments: Boolean, mode: TransactionHistoryMode?): List<TransactionHistoryPageType> {
            if (hasHistoryArguments) {
                return listOf(TRADES, ORDERS)
            }
            // the pages the user keeps (manage tabs), in the user's order
            val kept = UserPersistentStorage.getSettings()?.readObject("TRANSACTION_HISTORY_PAGES")?.visibleItemIdList ?: return modePages(mode)
            return kept.mapNotNull { byCodeName(it) }.filter { it in modePages(mode) }
        }

        /** The pages that the mode shows, in their default order. */
        @JvmStatic
        fun modePages(mode: TransactionHistoryMode?): List<TransactionHistoryPageType> =
            when (mode) {
                TransactionHistoryMode.ORDER_MANAGEMENT -> entries.filter { it.orderManagement }
                TransactionHistoryMode.TRANSFER_HISTORY -> entries.filter { !it.orderManagement }
                else -> entries.toList()
            }.filter { it.enabled() }

        /** The index of the page with this code name among the pages of the mode; -1 when absent. */
        @JvmStatic
        fun resolvePageNameToIndex(name: String?, mode: TransactionHistoryMode?): Int {
            val type = byCodeName(name) ?: return -1
            return getPages(false, mode).indexOf(type)
        }
    }
}
