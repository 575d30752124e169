/*
 * Backs the transactions ListView of the carbon history fragment, setting itself as that view's
 * adapter and building its rows from the fragment's subscription for the currently selected
 * account.
 */
package app.pairs

import android.widget.ListView
import atws.activity.carbonoffsets.ImpactCarbonTransactionHistoryFragment
import atws.app.R
import atws.shared.ui.table.ListTableView
import atws.shared.ui.table.RowLayout
import control.Control
import resources.StringResources

class ImpactTransactionListAdapter(
    private val fragment: ImpactCarbonTransactionHistoryFragment,
    layoutId: Int,
    layout: RowLayout
) : ListTableView(fragment, layoutId, layout) {
    private var listView: ListView = findViewByIdInRow(R.id.transactions_list) as ListView

    init {
        listView.adapter = this
    }

    override fun isPacedUpdateEnabled() = false

    /** The rows of this table are the transactions with their carbon library. */
    override fun getItem(position: Int): ResultPair = super.getItem(position) as ResultPair

    override fun getTitleText(): String {
        val selectedAccount = Control.getInstance().selectedAccount()
        val id = selectedAccount?.accountId
        val subscription = fragment.subscription()!!
        // Shows the empty-list message once the subscription has an answer for this account, and
        // the loading text until then.
        val empty = subscription.requestedAccounts[id] == true
        return StringResources.getString(
            if (empty) R.string.NO_ITEMS_TO_DISPLAY else R.string.LOADING
        )
    }

    fun loadRows() {
        // Rebuilds sourceRows from scratch, pairing every transaction with the subscription's
        // current carbonLibrary, which may still be null; with no history the list stays empty and
        // only the footer is updated.
        val list: MutableList<ResultPair> = sourceRows as MutableList<ResultPair>
        list.clear()
        val subscription = fragment.subscription()!!
        val selectedAccount = Control.getInstance().selectedAccount()
        val id = selectedAccount?.accountId
        val pairs = subscription.transactionLists[id]?.transactions
        if (!pairs.isNullOrEmpty()) {
            pairs.forEach { pair ->
                list.add(ResultPair(pair, subscription.carbonLibrary))
            }
        }
        onFooterUpdate()
    }
}
