/*
 * Builds a vertical list of a combo's legs: one header row, then one row per leg with its side,
 * ratio and description, and refreshes live values in those rows on each bind. The header and row
 * layouts default to built-in ones but can be replaced through two styled attributes read at
 * construction. bindLegs keeps built rows until the parent contract changes, but rebuilds them on
 * every call until each leg has a description. LegRowHolder binds the fixed text and the click
 * handler once, and bindLegs fills its optional value views.
 */
package atws.activity.contractdetails4.section

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import atws.app.R
import atws.shared.util.BaseUIUtil
import app.resources.StyleableAttrs
import app.contracts.ContractDescription2
import control.Record
import control.TradeAction
import resources.ResourceUtils
import utils.inflateView

class ContractDetails4LegsView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    /**
     * Set only when every leg had a description; while false, each bindLegs call rebuilds all
     * rows.
     */
    private var rowsBuilt = false
    private var contractId: String? = null
    private var headerViewId: Int = R.layout.contract_details_4_leg_view_header
    private var rowViewId: Int = R.layout.contract_details_4_leg_view_row
    private val legRows: MutableList<LegRowHolder> = mutableListOf()

    init {
        configure()
        readAttributes(attrs)
    }

    private fun configure() {
        // Clears the will-not-draw flag so the view draws itself, not only its children.
        setWillNotDraw(false)
        orientation = VERTICAL
    }

    private fun readAttributes(attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(attrs, StyleableAttrs.legsViewAttrs)
        try {
            // Index 0 of the styled attributes picks the header layout and index 1 the row layout;
            // each falls back to its default when unset.
            headerViewId = a.getResourceId(0, R.layout.contract_details_4_leg_view_header)
            rowViewId = a.getResourceId(1, R.layout.contract_details_4_leg_view_row)
        } finally {
            a.recycle()
        }
    }

    fun bindLegs(parentRecord: Record, legClickListener: LegClickListener) {
        val prevParentContractId = contractId
        val newParentContractId = parentRecord.conidExch()
        // A different parent conidExch forces a rebuild, so the rows never show legs from a
        // previously bound contract.
        if (newParentContractId != prevParentContractId) {
            rowsBuilt = false
            contractId = newParentContractId
        }
        val allLegs = parentRecord.legsList
        if (!rowsBuilt) {
            var legsRowsBuilt = 0
            val rowsList = allLegs.map { childRecord ->
                val childContract = childRecord.contract()
                // The parent's leg entry for this child supplies the signed ratio: a ratio of -2
                // gives the SELL name before the description with quantity 2, while 3 gives the
                // BUY name with quantity 3.
                val exchange = parentRecord.contract().findLeg(childContract)
                val quantity = exchange.ratio
                val description = ContractDescription2.describeRecord(childRecord)
                if (!description.isNullOrEmpty()) legsRowsBuilt++

                LegRowHolder(
                    rowView = inflateView(this, rowViewId, false),
                    desc = TextUtils.concat((if (quantity < 0) TradeAction.SELL else TradeAction.BUY).getName(), " ", description),
                    quantity = Math.abs(quantity),
                    record = childRecord,
                    clickListener = legClickListener,
                )
            }

            // Rows count as built only if the number of non-empty descriptions equals the parent
            // contract's leg count; with 3 legs of which one lacks a description the count is 2,
            // so the rows are rebuilt on the next call and live values stay unset.
            if (legsRowsBuilt == parentRecord.contract().legs().size) {
                rowsBuilt = true
            }

            // Old rows and their holders are dropped before the header and the new rows are added,
            // so legRows matches the children that follow the header.
            removeAllViews()
            legRows.clear()

            addView(inflateView(this, headerViewId, false))
            rowsList.forEach { rowHolder ->
                legRows.add(rowHolder)
                addView(rowHolder.rowView)
            }
            invalidate()
        }

        // Live fields are written only once rows are complete; each view is optional and is
        // skipped when the row layout lacks it.
        if (rowsBuilt) {
            legRows.forEach { rowHolder ->
                val legRecord = rowHolder.record
                rowHolder.volumeView?.let { it.text = legRecord.volume() }
                rowHolder.lastView?.let { lastView ->
                    lastView.text = legRecord.lastPrice()
                    val showMode = BaseUIUtil.getMktDataShowModeForRecord(legRecord, legRecord.mktDataState(), false)
                    // Background and text colors follow the market data show mode derived from the
                    // leg record's state.
                    lastView.setBackgroundColor(BaseUIUtil.getColorForOrderType(showMode, ResourceUtils.getColor(R.color.transparent_black), false, lastView.context))
                    lastView.setTextColor(BaseUIUtil.getColorForQuantity(showMode, BaseUIUtil.getThemeColor(lastView.context, R.attr.primary_text), false, lastView.context))
                }
                rowHolder.openInterestView?.let {
                    it.text = legRecord.openInterest()
                }
                rowHolder.changePercentView?.let {
                    val changePercent = legRecord.changePercent()
                    it.text = changePercent
                    it.setTextColor(BaseUIUtil.getColorByString(changePercent, it.context))
                }
            }
        }
    }

    interface LegClickListener {
        fun onLegClick(record: Record)
    }

    /**
     * desc and quantity must exist in the row layout because they are non-null TextView
     * properties; volume, open interest, last and change percent may be absent.
     */
    private class LegRowHolder(
        val rowView: View,
        desc: CharSequence,
        quantity: Int,
        val record: Record,
        private val clickListener: LegClickListener,
    ) {
        private val descView: TextView = rowView.findViewById(R.id.desc)
        private val quantityView: TextView = rowView.findViewById(R.id.quantity)
        val volumeView: TextView? = rowView.findViewById(R.id.volume)
        val openInterestView: TextView? = rowView.findViewById(R.id.open_interest)
        val lastView: TextView? = rowView.findViewById(R.id.last)
        val changePercentView: TextView? = rowView.findViewById(R.id.change_percent)

        init {
            descView.text = desc
            quantityView.text = quantity.toString()
            rowView.setOnClickListener { clickListener.onLegClick(record) }
        }
    }
}
