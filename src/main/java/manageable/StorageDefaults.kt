/*
 * Makes sure that default manageable-item configs exist in persistent settings for the portfolio
 * ribbon and for the transaction-history pages. The ribbon defaults are written only when that key
 * is absent. The transaction-history config is written fresh when absent, and otherwise migrated
 * so that it covers every current page type.
 */
package manageable

import atws.activity.account.PortfolioRibbonData
import atws.shared.persistent.PersistentSettings
import atws.shared.transactionhistory.TransactionHistoryPageType

object StorageDefaults {

    fun ensureDefaults(storage: PersistentSettings) {

        // A stored ribbon config is never changed here, so user choices survive.
        if (storage.readObject("PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY") == null) {
            writeRibbonDefaults(storage)
        }

        val transactionHistoryPageConfig = storage.readObject("TRANSACTION_HISTORY_PAGES")
        if (transactionHistoryPageConfig == null) {
            writeTransactionHistoryDefaults(storage)
        }
        else {
            migrateTransactionHistoryPages(storage)
        }
    }

    // Appends page types missing from the stored order, so newly added pages end up visible
    private fun migrateTransactionHistoryPages(storage: PersistentSettings) {

        val transactionHistoryPageConfig = storage.readObject("TRANSACTION_HISTORY_PAGES") ?: return

        // Stored code names that no longer map to a page type are dropped.
        val existingVisiblePages = transactionHistoryPageConfig.visibleItemIdList
            .mapNotNull { TransactionHistoryPageType.byCodeName(it) }
            .toMutableList()

        // Missing types are appended in enum order. For example, stored [B, X], where X is
        // unknown, with types A, B and C becomes [B, A, C].
        for (pageType in TransactionHistoryPageType.entries) {
            if (!existingVisiblePages.contains(pageType)) {
                existingVisiblePages.add(pageType)
            }
        }

        val currentTypeList = mutableListOf<String>()
        for (pageType in existingVisiblePages) {
            currentTypeList.add(pageType.codeName())
        }

        // The available list is always written empty, so every page ends up visible.
        val newTransactionHistoryPageConfig = ManageableItemConfig(currentTypeList, mutableListOf())
        storage.writeObject("TRANSACTION_HISTORY_PAGES", newTransactionHistoryPageConfig)
    }

    fun writeRibbonDefaults(storage: PersistentSettings) {
        val portfolioRibbonVisibleItems = mutableListOf<String>()
        // Eight metrics are visible by default, in this fixed order, and none start in the
        // available list.
        portfolioRibbonVisibleItems.add(PortfolioRibbonData.MARKET_VALUE.id)
        portfolioRibbonVisibleItems.add(PortfolioRibbonData.MAINTENANCE_MARGIN.id)
        portfolioRibbonVisibleItems.add(PortfolioRibbonData.EXCESS_LIQUIDITY.id)
        portfolioRibbonVisibleItems.add(PortfolioRibbonData.BUYING_POWER.id)
        portfolioRibbonVisibleItems.add(PortfolioRibbonData.SMA.id)
        portfolioRibbonVisibleItems.add(PortfolioRibbonData.DELTA.id)
        portfolioRibbonVisibleItems.add(PortfolioRibbonData.THETA.id)
        portfolioRibbonVisibleItems.add(PortfolioRibbonData.VEGA.id)

        val portfolioRibbonHiddenItems: MutableList<String> = mutableListOf()

        val portfolioRibbonConfig = ManageableItemConfig(portfolioRibbonVisibleItems, portfolioRibbonHiddenItems)
        storage.writeObject("PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY", portfolioRibbonConfig)
    }

    fun writeTransactionHistoryDefaults(storage: PersistentSettings) {
        val visibleItems = mutableListOf<String>()
        // Every page type is visible by default, in enum order.
        for (item in TransactionHistoryPageType.values())
        {
            visibleItems.add(item.codeName())
        }

        storage.writeObject("TRANSACTION_HISTORY_PAGES",
                ManageableItemConfig(visibleItems, mutableListOf()))
    }
}
