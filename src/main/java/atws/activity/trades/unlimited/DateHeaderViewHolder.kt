/*
 * Binds one date header row: it shows the date text and a profit-and-loss amount in a
 * privacy-aware text view, and sets the layout direction when the holder is built. The same holder
 * is used for the date rows in the list and for the pinned sticky header, so refreshPrivacyMode
 * has to be called on its own when privacy mode changes.
 */
package atws.activity.trades.unlimited

import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.ui.component.PrivacyModeTextView
import atws.shared.util.BaseUIUtil
import atws.util.ViewProvider
import utils.NumberUtils
import utils.OrderUiUtils

internal class DateHeaderViewHolder(private val view: View) : ViewProvider {
    override fun getView(): View = view

    private val dateText = view.findViewById<TextView>(R.id.tvDate)
    private val pnlText = view.findViewById<PrivacyModeTextView>(R.id.tvPnl)

    init {
        // The direction is read only once, in the constructor, so an existing holder does not pick
        // up a later RTL change.
        view.layoutDirection = if (BaseUIUtil.isRtlLayout()) {
            View.LAYOUT_DIRECTION_RTL
        } else {
            View.LAYOUT_DIRECTION_LTR
        }
    }

    fun bind(item: DateHeaderItem) {
        dateText.text = item.dateText
        val pnl = NumberUtils.formatRange(item.pnl, 0, 2)
        pnlText.setTextColor(BaseUIUtil.getColorByString(pnl, pnlText.context))
        // A NaN P&L clears the text, but the colour has already been set from the formatted value.
        pnlText.text = when {
            item.pnl.isNaN() -> ""
            else -> OrderUiUtils.formatCurrencyText(item.currency, pnl, true)
        }
    }

    fun refreshPrivacyMode() {
        pnlText.refresh()
    }
}
