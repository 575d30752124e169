/*
 * Defines a column whose cell holder fills one recurring-investment row: symbol, record label,
 * instruction text, status and next date. bindPosition does all the filling from the row's
 * investment and record, while bindData does nothing.
 */
package app.layout

import android.view.View
import android.widget.TextView
import app.model.ColumnItem
import atws.app.R
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.TableColumn
import atws.shared.util.BaseUIUtil
import utils.DateUtils2
import utils.RecurringInvText

class RecurringInvestmentColumn : TableColumn() {

    override fun createCell(view: View): ColumnRenderer = RecurringInvestmentCellHolder(view)

    /**
     * The text views are default constructor arguments, so they are looked up once per holder in
     * the given row view.
     */
    class RecurringInvestmentCellHolder(
        view: View,
        private val symbol: TextView = BaseUIUtil.findTextView(view, R.id.SYMBOL),
        private val exchange: TextView = BaseUIUtil.findTextView(view, R.id.ADD_INFO),
        private val instruction: TextView = BaseUIUtil.findTextView(view, R.id.instruction),
        private val status: TextView = BaseUIUtil.findTextView(view, R.id.status),
        private val date: TextView = BaseUIUtil.findTextView(view, R.id.next_occurrence_date)
    ) : ColumnRenderer(view) {

        override fun bindData(data: ColumnItem?) = bindEmptyRow(data as RecurringInvestmentRow?)

        override fun bindPosition(position: Int, data: ColumnItem?) = bindRecurringRow(position, data as RecurringInvestmentRow?)

        fun bindRecurringRow(position: Int, data: RecurringInvestmentRow?) {
            // A null row leaves the views with whatever they showed before.
            if (data != null) {
                val investment = data.recurringInvestment
                val record = data.record
                symbol.setText(record.symbol)
                exchange.setText(BaseUIUtil.buildRecordLabel(context, record))
                instruction.setText(RecurringInvText.buildRecInvDescription(investment))
                // An inactive investment shows CANCELED and an empty date. An active one must have
                // a nextMaturityDate, or `!!` throws.
                status.setText(if (investment.isActive) R.string.RI_SCHEDULED else R.string.CANCELED)
                date.setText(if (investment.isActive) DateUtils2.shortDateFormat.format(investment.nextMaturityDate!!) else "")
            }
        }

        fun bindEmptyRow(data: RecurringInvestmentRow?) {
            // do nothing
        }
    }
}
