/*
 * Keeps the recurring investments for the selected account and one live market data Record per
 * distinct contract id, and pushes record updates and list changes to the bound fragment. On
 * subscribe it registers with the RecurringInvestmentManager and loads the list. Each manager
 * change reloads everything from scratch. Unsubscribing only removes that listener, while closing
 * also drops the records. getFilteredInvestments narrows the loaded list by the current filter.
 */
package atws.activity.recurringinvesttment

import app.subscription.FieldsRecordListener as RecordListener
import app.base3.UpperCaseKey
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.layout.ConidExKey
import text.StringHelper
import atws.activity.base.BaseFragmentHost
import atws.shared.activity.base.BaseSubscription
import atws.shared.recurringinvestment.RecurringInvListener
import atws.shared.recurringinvestment.RecurringInvestment
import atws.shared.recurringinvestment.RecurringInvestmentManager
import atws.shared.util.BaseUIUtil
import control.Control
import control.Record
import orders.view.TradesSubscription
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

open class RecurringInvestmentSubscription(
    key: BaseSubscription.SubscriptionKey
) : TradesSubscription(key) {

    companion object {
        private val logoConfig = FlagSet(
            MarketDataField.tag14,
            MarketDataField.tag18,
            MarketDataField.tag19,
            MarketDataField.tag478
        )
    }

    /**
     * onReset only redraws the progress bar, on the UI thread. onChanged does a full reload, which
     * unsubscribes and resubscribes every record.
     */
    private val subscriptionListener = object : RecurringInvListener {
        override fun onReset() {
            BaseUIUtil.runOnUiThread { fragment?.updateProgressBar() }
        }

        override fun onChanged() {
            loadInvestments()
        }
    }

    /**
     * One listener instance is shared by all records, so clearRecords can detach it from each.
     * Updates are requested for the logoConfig fields.
     */
    private val recordListener = RecordListener({ rec: Record -> fragment?.updateRecordAsync(rec) }, logoConfig)
    private val investments = CopyOnWriteArrayList<RecurringInvestment>()
    /**
     * Maps each conid to the single Record subscribed for it, so investments on the same contract
     * share one record.
     */
    val recordsById = ConcurrentHashMap<Int, Record>()

    override fun getFragment() = super.getFragment() as? BaseRecurringInvestmentFragment

    override fun getSubscriptionName(): String {
        return "RecurringInvestmentSubscription"
    }

    /**
     * Records are unsubscribed before the map is cleared, so no record keeps the listener after
     * its entry is gone.
     */
    private fun clearRecords() {
        investments.clear()
        for (r in recordsById.values) {
            r.unsubscribe(recordListener)
        }
        recordsById.clear()
    }

    /**
     * With no selected account, the old list and records stay in place, but the fragment is still
     * refreshed. A multi-account selection uses allInvestments, otherwise currentInvestments is
     * used. Both are asserted non-null, so a null list throws.
     */
    fun loadInvestments() {
        val account = Control.instance().selectedAccount()
        if (account != null) {
            clearRecords()
            val invList = if (account.isMultiAccount()) {
                RecurringInvestmentManager.instance().allInvestments!!
            } else {
                RecurringInvestmentManager.instance().currentInvestments!!
            }
            // Parameters are refreshed only when there is at least one investment.
            if (invList.isNotEmpty()) {
                Control.instance().parametersSink().requestRefresh()
            }
            for (inv in invList) {
                // For example, two investments on conid 100 create and subscribe one record, not
                // two.
                if (!recordsById.containsKey(inv.conid)) {
                    val r = Control.instance().getRecord(inv.conid.toString())
                    recordsById[inv.conid] = r
                    r.subscribe(recordListener)
                }
            }
            // Records are registered before the investments are added, so symbol filtering finds a
            // record for each contract.
            investments.addAll(invList)
        }
        fragment?.refreshAsync()

        BaseUIUtil.runOnUiThread { fragment?.setEmptyState(isEmptyResult()) }
    }

    /**
     * Always returns true. When mutateTabTitle is false, the filter is stored without refreshing
     * or subscribing.
     */
    override fun onFilterSelected(key: UpperCaseKey?, mutateTabTitle: Boolean): Boolean {
        setFilter(key)
        if (mutateTabTitle) {
            // If already subscribed, this refreshes the list with the new filter. Otherwise it subscribes.
            if (isSubscribed()) {
                fragment?.refreshAsync()
            } else {
                subscribe(true)
            }
        }
        return true
    }

    /** The filter of the trade filter listener is the one the user selected. */
    override fun applyFilter(contract: UpperCaseKey?, resubscribeIfNeeded: Boolean): Boolean =
        onFilterSelected(contract, resubscribeIfNeeded)

    override fun onFragmentBind(fragment: BaseFragmentHost) {
        super.onFragmentBind(fragment)
        // Uses the narrowed getter, so the call is skipped when the host is not a
        // BaseRecurringInvestmentFragment.
        this.fragment?.setEmptyState(isEmptyResult())
    }

    override fun onSubscribe() {
        super.onSubscribe()

        RecurringInvestmentManager.instance().addListener(subscriptionListener)

        loadInvestments()
    }

    /**
     * Records stay subscribed after unsubscribing and are released only in onClose.
     */
    override fun onUnsubscribe() {
        super.onUnsubscribe()

        RecurringInvestmentManager.instance().removeListener(subscriptionListener)
    }

    override fun onClose() {
        clearRecords()

        fragment?.refreshAsync()

        super.onClose()
    }

    /**
     * While the manager is still loading, an empty list is not reported as empty, so the empty
     * state is not shown during a load.
     */
    fun isEmptyResult(): Boolean {
        return investments.isEmpty() && !RecurringInvestmentManager.instance().isLoading
    }

    /**
     * A ConidExKey filter keeps investments whose conid equals the key's conid. Any other key
     * matches the record's symbol against normalizedKey. An investment with no record passes a
     * null symbol to the match.
     */
    fun getFilteredInvestments(): List<RecurringInvestment> {
        return when (val _filter = filter) {
            null -> investments
            is ConidExKey -> investments.filter { it.conid == _filter.createRequest().conid() }
            else -> investments.filter {
                StringHelper.matches(recordsById[it.conid]?.symbol(), _filter.normalizedKey)
            }
        }
    }
}
