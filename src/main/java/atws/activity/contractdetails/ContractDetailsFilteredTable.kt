/*
 * Filters the compact order table: selectable and recurring-investment rows always show, and other
 * order rows are held to a budget of five, plus rows in the last admitted group and children of
 * admitted rows. Each refresh installs a new filter, lets the base table apply it, then recomputes
 * OCA groups over the rows that remain. Header and footer updates re-run this first.
 * DelegatingSubscription rows get their own view type, header layout and resource id.
 */
package atws.activity.contractdetails

import android.app.Activity
import android.view.View
import app.model.ColumnItem
import atws.shared.activity.orders.OrderRefreshListener
import atws.shared.ui.table.RowLayout
import atws.shared.ui.table.TableColumn
import atws.shared.ui.table.ColumnRenderer
import jaltavio.LiveOrderRow
import jaltavio.JaltaVioFragmentBase
import jaltavio.RecurringInvestmentRow
import app.contractdetails.jaltavio.DelegatingSubscription
import orderrows.HeaderRow
import app.quoteinfo.ui.CompactOrderRowTable
import app.activity.base.OrderDisplayUtils

class ContractDetailsFilteredTable(activity: Activity?, model: JaltaVioFragmentBase, listener: OrderRefreshListener, column: TableColumn, orientation: Int) : CompactOrderRowTable(activity, model, listener, column, orientation) {

    companion object {}

    init {
        refreshFilteredRows()
    }

    private val headerRowTypes = RowLayout(listOf(
            HeaderRow()
    ))

    override fun refreshFilteredRows(): Boolean {
        // Top-level and child rows share this budget, so a parent with two children uses three of
        // the five and leaves room for two more top-level rows.
        var delegatingSubscriptionRows = 5
        var lastParentKey: String? = null
        val activeRows = mutableMapOf<String, Boolean>()

        setRowFilter { item ->
            val row = item as LiveOrderRow
            if (row.isSelectable || row is RecurringInvestmentRow) {
                true
            } else if (row.isChildRow) {
                // child rows stay visible only while their parent row is shown
                if (activeRows.containsKey(row.parentKey)) {
                    // A child passes only if its parent's key was already recorded, so parents
                    // must be visited before their children; each admitted child also spends the
                    // budget.
                    delegatingSubscriptionRows--
                    activeRows[row.rowKey] = true
                    true
                } else {
                    false
                }
            } else {
                if (delegatingSubscriptionRows > 0) {
                    delegatingSubscriptionRows--
                    activeRows[row.rowKey] = true
                    // Remembers the group so that, once the budget reaches zero, later rows with
                    // the same groupKey still pass through the else-if below.
                    lastParentKey = row.groupKey
                    true
                } else if (lastParentKey != null && lastParentKey == row.groupKey) {
                    activeRows[row.rowKey] = true
                    true
                } else {
                    false
                }
            }
        }

        val res = super.refreshFilteredRows()

        // Runs after the base refresh so the OCA grouping sees only rows that passed the filter.
        OrderDisplayUtils.updateOcaGroups(filteredRows as List<LiveOrderRow>)
        return res
    }

    override fun onRefreshHeader() {
        refreshFilteredRows()
        super.onRefreshHeader()
    }

    override fun getRowViewType(row: ColumnItem?): Int = if (row is DelegatingSubscription) 1 else super.getRowViewType(row)

    override fun getRowLayout(row: ColumnItem?): RowLayout = if (row is DelegatingSubscription) {
        headerRowTypes
    } else {
        super.getRowLayout(row)
    }

    override fun getRowResId(row: ColumnItem?): Int = if (row is DelegatingSubscription) {
        DelegatingSubscription.viewType()
    } else {
        super.getRowResId(row)
    }

    override fun isLayoutChanged(row: ColumnItem?, convertView: View): Boolean {
        // we check that our delegating subscription row is the appropriate type of row view holder, otherwise we can't reuse a view
        val viewHolders = convertView.tag as ArrayList<ColumnRenderer>
        // Returns true as soon as any holder in the tag belongs to the other kind of row, so the
        // caller builds a new view instead of reusing this one.
        if (row is DelegatingSubscription) {
            for (viewHolder in viewHolders) {
                if (viewHolder !is HeaderRow.HeaderCellHolder) {
                    return true
                }
            }
        } else {
            for (viewHolder in viewHolders) {
                if (viewHolder is HeaderRow.HeaderCellHolder) {
                    return true
                }
            }
        }
        return false
    }

    override fun onFooterUpdate() {
        refreshFilteredRows()
        super.onFooterUpdate()
    }
}
