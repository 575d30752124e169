/*
 * Shows the odd-lot ribbon tooltip; tapping the ribbon dismisses it first and then runs the
 * caller's onDismissed callback.
 */
package atws.shared.activity.orders

import android.content.Context
import android.view.Gravity
import android.view.View
import atws.app.R
import atws.shared.ui.tooltip.TooltipType
import atws.shared.util.BaseUIUtil

internal class OddLotNbboTooltip(
    context: Context,
    private val onDismissed: () -> Unit
) : OrderEntryTooltip(context, R.layout.p1_wlop_odd_lot_nbbo_ribbon, BaseUIUtil.getThemeColor(context, R.color.odd_lot_ribbon_background), Gravity.TOP or Gravity.END, TooltipType.ODD_LOT_NBBO_RIBBON) {

    init {
        contentView().findViewById<View>(R.id.odd_lot_ribbon).setOnClickListener { onRibbonClick(it) }
    }

    private fun onRibbonClick(view: View) {
        dismiss()
        onDismissed()
    }
}
