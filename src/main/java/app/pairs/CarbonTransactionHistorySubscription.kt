/*
 * Fetches the selected account's carbon transaction history and the carbon library when
 * subscribed, keeps them in memory, and asks the ImpactCarbonTransactionHistoryFragment to refresh
 * when either arrives or the data is cleared. History is stored per account id in
 * transactionLists. requestedAccounts records which accounts have had an answer, success or error,
 * so later subscribes skip them. The library is fetched only while carbonLibrary is null and
 * survives unsubscribe, whereas onUnsubscribe empties both maps so the next subscribe fetches
 * history again.
 */
package app.pairs

import atws.activity.carbonoffsets.ImpactCarbonTransactionHistoryFragment
import atws.shared.activity.base.BaseSubscription
import app.base3.UpperCaseKey
import app.logging.StringUtils
import carbon.offsets.CarbonOffsetsService
import control.Control
import orders.view.TradesSubscription
import utils.CommonUtils2
import utils.StringCallback
import java.util.concurrent.ConcurrentHashMap

class CarbonTransactionHistorySubscription(key: BaseSubscription.SubscriptionKey) : TradesSubscription(key) {
    var carbonLibrary: CarbonOffsetsService.CarbonLibrary? = null
    /**
     * Keyed by account id; ConcurrentHashMap accepts no null keys or values, so entries are only
     * written under a non-null id.
     */
    var transactionLists: MutableMap<String?, CarbonOffsetsService.TransactionHistory?> = ConcurrentHashMap()
    var requestedAccounts: MutableMap<String?, Boolean> = ConcurrentHashMap()

    override fun applyFilter(key: UpperCaseKey?, value: Boolean): Boolean {
        return false
    }

    override fun onSubscribe() {
        super.onSubscribe()
        val selectedAccount = Control.getInstance().selectedAccount()
        val id = selectedAccount?.accountId
        val fragment = getFragment()
        // Skips the request when there is no account, when a reply for this account already came
        // in, or when no fragment is there to supply a Context.
        if (id != null && requestedAccounts[id] != true && fragment != null) {
            CarbonOffsetsService.fetchTransactionHistory(fragment.requireContext(), id, object : StringCallback {
                override fun onResult(component: Any?) {
                    transactionLists[id] = component as CarbonOffsetsService.TransactionHistory
                    requestedAccounts[id] = true
                    getFragment()?.scheduleRefresh()
                    CommonUtils2.logDebug("CarbonTransactionHistorySubscription: received list of transactions.")
                }

                override fun onError2(message: String?) {
                    requestedAccounts.remove(id)
                    // A failure still marks the account as answered, so the adapter's title
                    // switches from the loading text to the empty-list message instead of waiting
                    // forever.
                    requestedAccounts[id] = true
                    getFragment()?.scheduleRefresh()
                    CommonUtils2.logError("CarbonTransactionHistorySubscription: failed getting Donations Transaction History: $message")
                }
            })
        }

        if (fragment != null && carbonLibrary == null) {
            CarbonOffsetsService.fetchCarbonLibrary(fragment.requireContext(), StringUtils.notNull(id), object : StringCallback {
                override fun onResult(component: Any?) {
                    carbonLibrary = component as CarbonOffsetsService.CarbonLibrary
                    getFragment()?.scheduleRefresh()
                }

                override fun onError2(message: String?) {
                    carbonLibrary = null
                    CommonUtils2.logError("CarbonTransactionHistorySubscription: failed getting Carbon Library: $message")
                }
            })
        }
    }

    override fun onUnsubscribe() {
        requestedAccounts.clear()
        transactionLists.clear()
        getFragment()?.scheduleRefresh()
        super.onUnsubscribe()
    }

    override fun getFragment() = super.getFragment() as? ImpactCarbonTransactionHistoryFragment

    override fun getSubscriptionName(): String {
        return "CarbonTransactionHistorySubscription"
    }
}
