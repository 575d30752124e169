/*
 * Holds one account summary entry for the navigation menu. loadFromPartition copies identity
 * fields, the annotation map and the formatted totals out of a partition's summary, and the
 * getters expose them; until that call every field is null. The loaded flag has three states: null
 * before any load, false right after loadFromPartition, and true only after markLoaded. Because
 * loadFromPartition resets the flag, markLoaded must be called after it. The item is a leaf with
 * no children.
 */
package atws.activity.navmenu.accountmenu

import account.AccountAnnotateData
import atws.activity.navmenu.NavMenuItem
import atws.activity.portfolio.PortfolioTotalsManager
import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter

class AccountMenuNavItem(menuItemType: NavMenuItem.Type = NavMenuItem.Type.ACCOUNT_SUMMARY) : NavMenuItem {

    private var accountId: String? = null
    private var currency: String? = null
    private var displayName: String? = null
    private var accountType: String? = null
    private var model: String? = null
    private var attributes: Map<String, AccountAnnotateData>? = null
    /**
     * null, false and true are distinct states here; loadFromPartition sets false and markLoaded
     * sets true.
     */
    private var loaded: Boolean? = null
    private val type: NavMenuItem.Type

    /** The totals of the partition as the server formats them; null until loadFromPartition. */
    var netLiquidation: String? = null
        private set
    var buyingPower: String? = null
        private set
    var totalCash: String? = null
        private set
    var dailyPnl: String? = null
        private set
    var fundsOnHold: String? = null
        private set

    /** The portfolio totals were turned off (an explicit false), so the summary is not shown. */
    val hideSummary: Boolean
        get() = PortfolioTotalsManager.isVisible() == false

    init {
        type = menuItemType
    }

    /**
     * Looks up the annotation under TotalCashValue, the same key totalCash is read from; null when
     * no partition has been loaded or the key is absent.
     */
    val cashAnnotation: AccountAnnotateData?
        get() = if (attributes == null) null else attributes!!["TotalCashValue"]

    fun markLoaded() {
        loaded = true
    }

    val fundsOnHoldAnnotation: AccountAnnotateData?
        get() = if (attributes == null) null else attributes!!["foh"]

    fun getCurrency(): String? {
        return currency
    }

    override fun getChildCount(): Int {
        return 0
    }

    override fun getType(): NavMenuItem.Type {
        return type
    }

    /**
     * This is a leaf entry: it reports zero children and returns null rather than an empty list.
     */
    override fun getChildren(): MutableList<*>? {
        return null
    }

    fun getDisplayName(): String? {
        return displayName
    }

    fun getAccountType(): String? {
        return accountType
    }

    fun getModel(): String? {
        return model
    }

    fun getAccountId(): String? {
        return accountId
    }

    fun isLoaded(): Boolean? {
        return loaded
    }

    val netLiqAnnotation: AccountAnnotateData?
        get() = if (attributes == null) null else attributes!!["nl"]

    fun loadFromPartition(partition: Partition) {
        val summary = partition.summary()
        accountId = summary.accountId()
        currency = summary.currency()
        displayName = summary.displayName()
        accountType = summary.accountType()
        model = summary.model()
        attributes = summary.attributes()
        netLiquidation = PartitionAllocationDataAdapter.NET_LIQUIDATION.data(summary)
        buyingPower = PartitionAllocationDataAdapter.BUYING_POWER.data(summary)
        // Total cash is read straight from the summary by key, while the other totals go through
        // PartitionAllocationDataAdapter entries.
        totalCash = summary.get("TotalCashValue")
        dailyPnl = PartitionAllocationDataAdapter.DAILY_PNL.data(summary)
        fundsOnHold = PartitionAllocationDataAdapter.FUNDS_ON_HOLD.data(summary)
        // Every reload resets the flag to false, so an item that was marked before must be marked
        // again.
        loaded = false
    }
}
