/*
 * Backs the recurring-investment list. On creation the adapter attaches itself to the transactions
 * ListView in its row layout. reloadRows rebuilds all source rows from the subscription's filtered
 * investments, pairing each investment with its record. updateRecord swaps a fresh record into
 * matching rows and refreshes them. While nothing is listed, the title reads loading or no items,
 * depending on RecurringInvestmentManager.
 */
package app.layout

import android.widget.ListView
import atws.activity.recurringinvesttment.BaseRecurringInvestmentFragment
import atws.activity.recurringinvesttment.RecurringInvestmentSubscription
import atws.app.R
import atws.shared.recurringinvestment.RecurringInvestmentManager
import atws.shared.ui.table.ListTableView
import atws.shared.ui.table.RowLayout
import control.Record
import resources.StringResources

/**
 * Adapter for displaying Recurring Investments ListView
 */
class RecurringInvestmentAdapter(
        private val fragment: BaseRecurringInvestmentFragment,
        descriptionId: Int,
        layout: RowLayout
) : ListTableView(fragment, descriptionId, layout) {

    private lateinit var listView: ListView

    init {
        // Runs in init so the list is bound as soon as the adapter exists. If the view found here
        // is not a ListView, the cast throws.
        listView = findViewByIdInRow(R.id.transactions_list) as ListView
        listView.adapter = this
    }

    fun isCheckable(): Boolean = false

    override fun getTitleText(): String = StringResources.getString(
            if (RecurringInvestmentManager.getInstance().isLoading) R.string.LOADING else R.string.NO_ITEMS_TO_DISPLAY
    )

    fun reloadRows() {
        val sourceRows = sourceRows
        sourceRows.clear()
        // Needs the fragment's subscription to be set, or `!!` throws. Each filtered investment
        // needs a record under its conid; otherwise the exception leaves the rows already cleared.
        val subscription = fragment.subscription!!
        subscription.getFilteredInvestments().apply {
            if (isNotEmpty()) {
                for (recurringInvestment in this) {
                    val record = subscription.recordsById[recurringInvestment.conid]
                            ?: throw IllegalArgumentException("Required value was null.")
                    sourceRows.add(RecurringInvestmentRow(recurringInvestment, record))
                }
            }
        }
        // Updates the footer once, after the whole rebuild.
        onFooterUpdate()
    }

    fun updateRecord(record: Record) {
        val sourceRows = sourceRows
        if (sourceRows.isEmpty()) return;
        // Updates every row whose conid matches, so duplicate rows of one contract all get the new
        // record.
        for (i in sourceRows.indices) {
            val orderRow = sourceRows[i] as RecurringInvestmentRow
            if (orderRow.recurringInvestment.conid == record.contract.conid) {
                orderRow.record = record
                refreshRow(orderRow)
            }
        }
    }
}
