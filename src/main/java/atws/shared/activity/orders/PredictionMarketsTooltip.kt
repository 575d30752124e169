/*
 * An order-entry tooltip that shows the prediction markets exchange info text on the accent colour
 * and closes with its own close button. TOP or START is resolved by OrderEntryTooltip against the
 * layout direction, and only its TOP part changes the highlight area.
 */
package atws.shared.activity.orders

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import atws.shared.ui.tooltip.TooltipType
import atws.shared.util.BaseUIUtil
import resources.StringResources

class PredictionMarketsTooltip(
    context: Context,
) : OrderEntryTooltip(
    context = context,
    layoutId = LayoutIds.predictionMarketsTooltip,
    fillColor = BaseUIUtil.getThemeColor(context, ColorIds.accentColor),
    gravity = Gravity.TOP or Gravity.START,
    anchorType = TooltipType.PREDICTION_MARKETS_EXCHANGE,
) {

    init {
        contentView.apply {
            findViewById<TextView>(ViewIds.tooltipText).text =
                StringResources.getString(StringIds.predictionMarketsExchangeInfo)
            // The close button dismisses the tooltip directly.
            findViewById<View>(ViewIds.closeButton).setOnClickListener {
                dismiss()
            }
        }
    }
}
