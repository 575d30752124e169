/*
 * Extends a table model for contract details with extra rows that it inserts on each load and
 * strips before each update. On load it appends one row per recurring investment found for the
 * contract's conid, then a single placeholder row when the table model reports extra rows.
 * onBeforeUpdate removes exactly those rows again, so load and update must alternate for the list
 * not to collect duplicates. Both kinds of row read the record from contractData, which must be
 * set by the time rows are loaded or the placeholder is queried.
 */
package atws.activity.contractdetails

import app.contracts.ComboContract
import jaltavio.RecurringInvestmentRow
import app.model.ListModel
import app.contract.selection.ContractSelectedParcelable
import app.contractdetails.jaltavio.DelegatingSubscription
import app.contractdetails.jaltavio.RecordProvider
import app.base3.JaltaVioTableModel
import app.base3.OrdersLogicHost

import atws.shared.recurringinvestment.RecurringInvestmentManager
import control.Control
import control.Record

import java.util.concurrent.CopyOnWriteArrayList

class ContractDetailsRows(
    listModel: ListModel?,
    host: OrdersLogicHost?,
    contract: ComboContract?,
    oiDataFlags: MutableList<*>,
    mdDataFlags: MutableList<*>,
    pageSize: Int,
    title: String?,
    subtitle: String?,
    // null when made by a table model's constructor (OrdersTableRow), before the model's own fields are set: the model sets it then
    var contractData: ContractDetailsViewModel?
) : JaltaVioTableModel(
    listModel,
    host,
    contract,
    oiDataFlags,
    mdDataFlags,
    pageSize,
    title,
    subtitle,
    true,
    null,
    true,
    null
) {

    /**
     * Tracks exactly the recurring-investment rows this model inserted, so onBeforeUpdate can
     * remove them without touching the base rows.
     */
    private val addedRows = CopyOnWriteArrayList<RecurringInvestmentRow>()

    override fun onLoaded(rows: MutableList<Any?>, initialLoad: Boolean) {
        val item = tableModel.getExtraRows()
        //add RecurringInvestment row
        val currAcc = Control.getInstance().selectedAccount
        // Rows are added for a group account only when some account is eligible, or for any
        // account when the current one is eligible; with no selected account none are added.
        if (currAcc != null && ((currAcc.isGroup && RecurringInvestmentManager.getInstance().hasEligibleAccounts()) ||
                    RecurringInvestmentManager.getInstance().isCurrentAccountEligible())){
            val existedRecurringInvestments =
                if (currAcc.isGroup) {
                    // A group searches investments across all accounts for the conid, a single
                    // account only its own. Both need the filter to be set, or the !! throws.
                    RecurringInvestmentManager.getInstance().findByConidAll(filter?.conId!!)
                } else {
                    RecurringInvestmentManager.getInstance().findByConidForAccount(filter?.conId!!)
                }
            for (investment in existedRecurringInvestments) {
                val row = RecurringInvestmentRow(investment, contractData!!.getRecord())
                addedRows.add(row)
                rows.add(row)
            }
        }
        // The placeholder is appended once, last, and only when the model reports non-empty extra
        // rows; the contains check keeps a repeated load from adding a second copy.
        if (item != null && item.isNotEmpty() && !rows.contains(placeholderRow)) {
            //add placeholder row
            rows.add(placeholderRow)
        }
    }

    /**
     * Removal runs before the base update so that the inserted rows never mix with the freshly
     * merged base data.
     */
    override fun onBeforeUpdate(rows: MutableList<Any?>) {
        //remove RecurringInvestment row
        rows.removeAll(addedRows)
        // Clearing after removal keeps addedRows in step with what is really in the list.
        addedRows.clear()

        //remove placeholder
        rows.remove(placeholderRow)
    }

    /**
     * The placeholder reads the record and selection from contractData on each call rather than
     * copying them at construction, so it works once contractData is filled in later.
     */
    private val placeholderRow = DelegatingSubscription(object : RecordProvider {
        override fun getRecord(): Record {
            return contractData!!.getRecord()
        }

        override fun getSelection(): ContractSelectedParcelable {
            return contractData!!.getContractDetailsData()
        }
    })
}
