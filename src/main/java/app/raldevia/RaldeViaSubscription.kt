/*
 * Feeds the conditions screen by mapping alert condition types to market data listeners and
 * building the row list with header and footer. While resumed, it listens for account Cushion data
 * and refreshes the rows when that data arrives. The footer item comes from onTimeZone and must
 * exist before the list is built.
 */
package app.raldevia

import app.orders.conditionui.ConditionCellDelegate
import atws.activity.orders.orderconditions.AccountCushionConditionTracker
import atws.activity.orders.orderconditions.CompanyLogoConditionHandler
import atws.activity.orders.orderconditions.ConditionCellManager
import atws.activity.orders.orderconditions.OrderConditionsListener
import atws.activity.orders.orderconditions.OrderConditionsAsyncInitialParams
import atws.activity.orders.orderconditions.OrderConditionsFragmentParams
import atws.activity.orders.orderconditions.OrderConditionsSubscription
import atws.activity.orders.orderconditions.OrderRulesMarketDataManager
import atws.activity.orders.orderconditions.SimpleConditionItem
import atws.shared.activity.alerts.AlertConditionType
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import orders.AccountRelatedData
import orders.AccountRelatedDataCallback
import orders.AccountRelatedDataListener
import orders.AccountRelatedDataManager

class RaldeViaSubscription(subsKey: SubscriptionKey, params: OrderConditionsFragmentParams) : OrderConditionsSubscription(subsKey, params), AccountRelatedDataCallback {
    private lateinit var footerItem: SimpleConditionItem

    /**
     * The same instance is both added and removed, so removal in onPause matches the registration
     * made in onResume.
     */
    private val ACCOUNT_DATA_LISTENER = AccountRelatedDataListener(setOf("Cushion"), this)

    override fun onSuccess(data: AccountRelatedData) {
        refreshEmptyStateConditions()
        refreshStateIfNotEmpty()
    }

    override fun createMarketDataManagerMap(logoManager: CompanyLogoConditionHandler, params: OrderConditionsFragmentParams): Map<ConditionCellDelegate, List<OrderConditionsListener>> {
        // Price conditions get five listeners, including a ConditionCellManager with full flags.
        // Trade conditions get a cell manager with trading flags plus the logo handler. Margin
        // conditions get only a cushion tracker for the selected account.
        return mapOf(
            AlertConditionType.CONDITION_PRICE to listOf<OrderConditionsListener>(getItemRefProvider(), getCellProvider(), ConditionCellManager(this, ConditionCellManager.fullFlags, listOf(getItemRefProvider(), getCellProvider())), logoManager, OrderRulesMarketDataManager(this)),
            AlertConditionType.CONDITION_TRADE to listOf<OrderConditionsListener>(ConditionCellManager(this, ConditionCellManager.tradingFlags), logoManager),
            AlertConditionType.CONDITION_MARGIN to listOf(AccountCushionConditionTracker(this, params.selectedAccountOrAllocId))
        )
    }

    override fun onFailure(accountCode: String) {
        // Explicitly uses the AccountRelatedDataCallback implementation of onFailure.
        super<AccountRelatedDataCallback>.onFailure(accountCode)
    }


    override fun onResume() {
        super.onResume()
        // Listening starts after the base resume and stops before the base pause, keyed by the
        // selected account or allocation id.
        AccountRelatedDataManager.addListener(getParams().selectedAccountOrAllocId, null, ACCOUNT_DATA_LISTENER)
    }

    override fun onPause() {
        AccountRelatedDataManager.removeListener(getParams().selectedAccountOrAllocId, ACCOUNT_DATA_LISTENER)
        super.onPause()
    }


    /**
     * These read params on every access: accountName is alertSource, accountCode is
     * alertActionType, and hasAccountCushion is isModifyMode.
     */
    val accountName: String?
        get() = getParams().alertSource

    val accountCode: String?
        get() = getParams().alertActionType

    val hasAccountCushion: Boolean
        get() = getParams().isModifyMode

    override fun buildItemsList(): List<Any> {
        val items = ArrayList<Any>()
        items.add(getHeaderItem())
        items.collectAllItems()
        items.add(footerItem)
        // For example, with zero cells the list ends at the footer; with any cells the Gfis item
        // follows it.
        if (getCellCountInternal() > 0) items.add(getGfisItem())
        return items
    }

    override fun onTimeZone(result: OrderConditionsAsyncInitialParams) {
        // Set ahead of the super call so that a row list built during that call finds the footer.
        footerItem = SimpleConditionItem("footer")
        super.onTimeZone(result)
    }

    override fun parseConditionType(key: String): ConditionCellDelegate {
        return AlertConditionType.findByKey(key)
    }

    override fun getSubscriptionKey(): String {
        return "RaldeViaSubscription"
    }
}
