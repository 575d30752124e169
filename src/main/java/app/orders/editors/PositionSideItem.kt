/*
 * Shows the position size together with its side. The value is a pair of position text and an
 * AEventSide. The text goes to the field's own view, while the side's display name and colour go
 * to a separate view found through the delegate. The row is visible only when forecasting is
 * enabled for the host's order context and the position text is a non-zero number.
 */
package app.orders.editors

import android.util.Pair
import android.widget.TextView
import atws.app.R
import atws.shared.activity.orders.OrderEditorParams
import atws.shared.activity.orders.OrderParamValueHolder
import atws.shared.activity.orders.OrderUtils
import atws.shared.control.AEventSide
import atws.shared.util.BaseUIUtil
import app.orders.ui.OrderEntryFieldBinder
import app.orders.ui.OrderEntryHost
import app.impact.ImpactOrderDelegate
import resources.StringResources
import orders.OrderData
import portfolio.PositionUtils

class PositionSideItem(oeProvider: OrderEntryHost, params: OrderEditorParams, provider: ImpactOrderDelegate) : OrderEntryFieldBinder(oeProvider, params) {
    /**
     * This view is looked up through the delegate rather than the field's container.
     */
    private val sideValueView : TextView? = provider.findViewById(R.id.position_side_value) as TextView?

    override fun setValue(value: Any?) {
        applyValue(value as OrderParamValueHolder?)
    }

    override fun applyOrder(order: OrderData?) {
    }

    private fun applyValue(value: OrderParamValueHolder?) {
        super.setValue(value)
        if (value != null) {
            val pair = value.value as Pair<String?, AEventSide?>?
            if (pair != null) {
                this.textView.text = pair.first
                val side = pair.second
                // Without a side, only the position text changes. The side view keeps its previous
                // text and colour.
                if (side != null) {
                    sideValueView?.setText(StringResources.getString(side.displayName))
                    sideValueView?.setTextColor(side.color(this.textView.context))
                }
            }
        }
    }

    override fun onUpdate() {
        // Reads back the pair last stored through setValue, so visibility follows the current
        // value.
        val visible = OrderUtils.isForecastEnabled(oeProvider().orderContext) && PositionUtils.isNonZeroNumber(((rawValue as OrderParamValueHolder?)?.value as Pair<String?, AEventSide?>?)?.first)
        BaseUIUtil.setVisibleOrGone(view, visible)
    }
}
