/*
 * Shows a record's odd-lot market data in a text view and opens tooltips about it. update hides
 * the view when no prices exist, and otherwise stores the data and market note and colours the
 * text by whether real prices are present. Tapping the view calls showTooltip. That opens either
 * an introductory ribbon tooltip, which leads on to the detail tooltip, or the detail tooltip
 * directly. The detail tooltip is remembered until it is dismissed, so later updates can rebind it
 * while it is showing.
 */
package atws.shared.activity.orders

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.ColorIds
import atws.shared.ui.tooltip.Tooltip
import atws.shared.ui.tooltip.TooltipType
import atws.shared.util.BaseUIUtil
import control.OddLotMarketData
import control.Record

class OddLotController(
    private val tvOddLotData: TextView,
    private val tooltipContainer: ViewGroup,
) {

    private var oddLotData: OddLotMarketData? = null
    private var marketNote: String? = null
    private var oddLotEnabled: Boolean = false
    private var tooltip: OddLotNbboDetailTooltip? = null

    init {
        tvOddLotData.setOnClickListener {
            showTooltip()
        }
    }

    /**
     * When the ribbon tooltip type should be shown, it is displayed with showOddLotTooltip as its
     * follow-up action. Otherwise the detail tooltip opens right away.
     */
    fun showTooltip() {
        if (TooltipType.ODD_LOT_NBBO_RIBBON.shouldBeShown()) {
            Tooltip.show(
                tooltipContainer,
                OddLotNbboTooltip(
                    tvOddLotData.context,
                    ::showOddLotTooltip,
                ),
                tvOddLotData,
            )
        } else {
            showOddLotTooltip()
        }
    }

    /**
     * Builds the detail tooltip from the last stored data and note. Before any successful update
     * both are null.
     */
    fun showOddLotTooltip() {
        val tip = OddLotNbboDetailTooltip(
            tvOddLotData.context,
            oddLotData,
            marketNote,
        ).apply {
            // Dropping the reference on dismiss keeps update from rebinding a tooltip that is
            // gone.
            setOnDismissListener {
                tooltip = null
            }
        }
        tooltip = tip
        Tooltip.show(
            tooltipContainer,
            tip,
            tvOddLotData,
        )
    }

    /**
     * Returns true only when the data has real prices. A null record value or data without prices
     * hides the view and returns false, and in that case the previously stored data and note are
     * left in place.
     */
    fun update(record: Record): Boolean {
        val lot = record.oddLotMarketData
        if (lot == null || !lot.hasPrices()) {
            tvOddLotData.visibility = View.GONE
            return false
        }

        tvOddLotData.visibility = View.VISIBLE
        oddLotData = lot
        marketNote = record.marketNote

        oddLotEnabled = lot.hasRealPrices()
        // Real prices use the accent colour, and other prices use the theme's secondary text
        // colour.
        val colorId = when (oddLotEnabled) {
            true -> ColorIds.accentColor
            false -> android.R.attr.textColorSecondary
        }
        tvOddLotData.setTextColor(BaseUIUtil.getThemeColor(tvOddLotData.context, colorId))

        // Only a tooltip still in the SHOWING state gets the new data. A dismissed or pending one
        // is left unchanged.
        tooltip
            ?.takeIf { it.state == Tooltip.State.SHOWING }
            ?.bindData(
                lot,
                marketNote,
            )

        return oddLotEnabled
    }
}
