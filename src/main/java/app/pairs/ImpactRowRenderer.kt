/*
 * Renders one row of the carbon transaction list from a ResultPair holding a transaction and the
 * carbon library. When the library has an impact factor for the transaction's type and that type
 * is not "OTHER", the main line shows the unit name with a whole-number multiple, coloured by
 * transaction status; otherwise it shows a tons-of-CO2 offset text. Date, time and status are
 * filled in either way.
 */
package app.pairs

import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.transactionhistory.TransactionStatus
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.TableColumn
import atws.shared.util.BaseUIUtil
import atws.util.TransactionStatusUi
import app.model.ColumnItem
import carbon.offsets.CarbonOffsetsService
import resources.StringResources
import utils.DateUtils2
import java.math.BigDecimal
import java.math.RoundingMode

class ImpactRowRenderer : TableColumn() {
    override fun createCell(view: View) = ImpactOrderViewHolder(view)

    class ImpactOrderViewHolder(
        view: View,
        private val dateView: TextView = BaseUIUtil.findTextView(view, R.id.date),
        private val timeView: TextView = BaseUIUtil.findTextView(view, R.id.time),
        private val statusView: TextView = BaseUIUtil.findTextView(view, R.id.status),
        private val mainDescriptionView: TextView = BaseUIUtil.findTextView(view, R.id.description_1),
        private val secondaryDescriptionView: TextView = BaseUIUtil.findTextView(view, R.id.description_2),
        private val separatorView: View? = view.findViewById(R.id.impact_orders_separator)
    ) : ColumnRenderer(view) {
        fun bindRow(position: Int, pair: ResultPair?) {
            // The separator is hidden above the first row only.
            BaseUIUtil.setVisibleOrGoneAll(position != 0, separatorView)
            if (pair != null) {
                // The pair's primary transaction must be non-null; the secondary library may be
                // null, which leads to the fallback text below.
                val result = pair.primary!!
                val library: CarbonOffsetsService.CarbonLibrary? = pair.secondary
                val impactFactor = library?.impactFactors?.get(result.type)
                if ("OTHER" != result.type && impactFactor != null) {
                    val unit = StringResources.getString(impactFactor.nameResId!!)
                    // Both numbers are built from their text form, divided to three decimals with
                    // HALF_DOWN, then truncated by toBigInteger: amount 2.5 over tonsPerUnit 0.4
                    // gives 6.250, so "(x6)", or "(6x)" in right-to-left layouts. A tonsPerUnit of
                    // zero makes divide throw ArithmeticException.
                    val divide = BigDecimal(result.amount.toString())
                        .divide(BigDecimal(impactFactor.tonsPerUnit.toString()), 3, RoundingMode.HALF_DOWN)
                    val multiple = divide.toBigInteger()
                    val s = (if (BaseUIUtil.isRtlLayout()) "($multiple" + "x)" else "(x" + multiple + ")")
                    val unitString = if (BaseUIUtil.isRtlLayout()) "$s $unit" else "$unit $s"
                    val status = TransactionStatus.fromCode(result.status)
                    // Only the bracketed multiple is coloured, using the status icon colour; the
                    // status code must map to a TransactionStatus or the non-null assertion
                    // throws.
                    mainDescriptionView.text = TransactionStatusUi.colorSubstring(
                        context(),
                        unitString,
                        s,
                        status!!.iconColor
                    )
                    secondaryDescriptionView.text = StringResources.getFormattedString(R.string.AMOUNT_WITH_CURRENCY_AND_TONS, result.amountWithCurrency, result.amount)
                } else {
                    mainDescriptionView.text = StringResources.getFormattedString(R.string.OFFSET_X_T_OF_CO2, result.amount)
                    secondaryDescriptionView.text = result.amountWithCurrency
                }

                dateView.text = DateUtils2.monthDayFormat.format(result.date)
                timeView.text = DateUtils2.timeOfDayFormat.format(result.date)
                TransactionStatusUi.bindStatus(statusView, result.status)
                statusView.visibility = View.VISIBLE
            }
        }

        // Does nothing; bindData routes here, so row content is set only through bindPosition.
        fun bindPlaceholder(pair: ResultPair?) {}

        override fun bindData(orderPair: ColumnItem?) {
            bindPlaceholder(orderPair as ResultPair?)
        }

        override fun bindPosition(position: Int, orderPair: ColumnItem?) {
            bindRow(position, orderPair as ResultPair?)
        }
    }
}
