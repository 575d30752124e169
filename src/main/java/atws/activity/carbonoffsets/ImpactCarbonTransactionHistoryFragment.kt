/*
 * Shows the carbon-offset transaction history as a list fed by a subscription on the carbon
 * transactions key, and opens a receipt screen for a tapped row. onViewReady builds the adapter,
 * list and scroll helper, and must run before onResumeGuarded and saveState, which use the
 * lateinit list and helper. The scroll position is saved both to the outgoing bundle and to the
 * fragment arguments. It is restored from the saved bundle when the view is built and from the
 * arguments on each resume. Resume and scheduleRefresh both reload rows through the adapter and do
 * nothing while it is still null.
 */
package atws.activity.carbonoffsets

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.table.LayoutManager
import atws.shared.util.BaseUIUtil
import atws.shared.util.ScrollPosition
import app.pairs.CarbonTransactionHistorySubscription
import app.pairs.ImpactTransactionListAdapter
import app.pairs.ResultPair
import subscriptions.SubscriptionKeys

class ImpactCarbonTransactionHistoryFragment : BaseFragment<CarbonTransactionHistorySubscription?>() {
    /**
     * Null until onViewReady; every use goes through a safe call or null check, so refreshes and
     * clicks before then do nothing.
     */
    private var adapter: ImpactTransactionListAdapter? = null
    private lateinit var transactionsList: ListView
    private lateinit var viewPortRestoreLogic: ScrollPosition

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
    }

    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.transactions, null)
    }

    override fun onResumeGuarded() {
        // Deferred through post so the position that saveState stored in the arguments is applied
        // on a later pass of the UI queue, not in the middle of resume.
        transactionsList.post { restoreViewPort(this) }
        adapter?.loadRows()
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        initSubscription()
        val layoutBean = LayoutManager.getImpactCarbonOffsetsLayout()
        adapter = ImpactTransactionListAdapter(this, R.layout.impact_cd_order_row, layoutBean)
        transactionsList = view.findViewById<ListView?>(R.id.transactions_list) as ListView
        viewPortRestoreLogic = ScrollPosition(transactionsList)
        viewPortRestoreLogic.restoreViewport(savedInstanceState)
        transactionsList.setOnItemClickListener { parent, view, position, id ->
            onTransactionClick(
                this,
                parent,
                view,
                position,
                id
            )
        }
        BaseUIUtil.removeListDivider(transactionsList)
        BaseUIUtil.setupEmptyView(view, transactionsList, adapter)
    }

    override fun saveState(outState: Bundle) {
        viewPortRestoreLogic.saveViewportToBundle(outState)
        // Also written into the arguments, which onResumeGuarded reads back on the next resume.
        viewPortRestoreLogic.saveViewportToBundle(arguments)
        super.saveState(outState)
    }

    override fun getSubscriptionCallbacks(): BaseSubscription.SubscriptionKey {
        return SubscriptionKeys.CARBON_TRANSACTIONS
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): CarbonTransactionHistorySubscription {
        return CarbonTransactionHistorySubscription(key)
    }

    // Reloads the adapter rows on the UI thread.
    fun scheduleRefresh() {
        postToUi { refreshAdapter(this) }
    }

    private fun openReceipt(transaction: ResultPair) {
        val intent = Intent(activity, ImpactCarbonTransactionReceiptActivity::class.java)
        // The receipt fragment reads both extras back under the same keys; openReceipt is only
        // called after primary was checked non-null, so the id here comes from a real primary.
        intent.putExtra("impact.carbon.transaction.receipt.data", transaction.primary?.id.toString())
        intent.putExtra("impact.carbon.transaction.receipt.library", transaction.secondary?.name.toString())
        startActivity(intent)
    }

    companion object {
        private fun refreshAdapter(historyFragment: ImpactCarbonTransactionHistoryFragment) {
            if (historyFragment.adapter != null) {
                historyFragment.adapter!!.loadRows()
            }
        }

        private fun restoreViewPort(historyFragment: ImpactCarbonTransactionHistoryFragment) {
            historyFragment.viewPortRestoreLogic.restoreViewport(historyFragment.arguments)
        }

        private fun onTransactionClick(historyFragment: ImpactCarbonTransactionHistoryFragment, av: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val item = historyFragment.adapter?.getItem(position)
            // Rows without a primary part open nothing.
            if (item?.primary != null) {
                historyFragment.openReceipt(item)
            }
        }
    }

    override fun getSubscriptionName(): String = "ImpactCarbonTransactionHistoryFragment"
}
