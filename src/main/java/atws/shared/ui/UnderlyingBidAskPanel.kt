/*
 * Adds bid and ask price and size rows to the underlying price panel. On each updateFields call
 * the base panel fills its own fields first. Then updateFromRecord either hides the whole bid/ask
 * group, when the record has neither price, or shows the group and fills each side along with its
 * divider.
 */
package atws.shared.ui

import android.view.View
import android.widget.TextView
import atws.shared.util.BaseUIUtil
import control.Record
import app.resources.ViewIds
import app.logging.StringUtils

open class UnderlyingBidAskPanel(pricePanel: View, record: Record) : UnderlyingPricePanel(pricePanel, record) {
    protected val askDivider: TextView = pricePanel.findViewById(ViewIds.underlyingAskDivider)
    private val bidDivider: TextView = pricePanel.findViewById(ViewIds.underlyingBidDivider)
    private val askPrice: TextView = pricePanel.findViewById(ViewIds.underlyingAskPrice)
    private val askSize: TextView = pricePanel.findViewById(ViewIds.underlyingAskSize)
    private val bidPrice: TextView = pricePanel.findViewById(ViewIds.underlyingBidPrice)
    private val bidSize: TextView = pricePanel.findViewById(ViewIds.underlyingBidSize)

    private val allViews = arrayOf<View?>(bidPrice, bidSize, bidDivider, askPrice, askSize, askDivider,
            pricePanel.findViewById(ViewIds.underlyingAskHeader), pricePanel.findViewById(ViewIds.underlyingAskDivider))

    private fun setGroupVisibility(visibility: Int) {
        // The bid price's visibility stands in for the whole group, so the loop runs only when the
        // state really changes.
        if (bidPrice.visibility != visibility) {
            for (view in allViews) {
                view?.visibility = visibility
            }
        }
    }

    override fun getLogTag() = "UnderlyingBidAskPanel"

    override fun updateFields(record: Record, optionMultiplier: Int) {
        super.updateFields(record, optionMultiplier)

        updateFromRecord(record)
    }

    fun updateFromRecord(record: Record) {
        // One price is enough to show the group; the empty side's divider is then made invisible.
        if (record.bidPrice() == null && record.askPrice() == null) {
            setGroupVisibility(View.GONE)
            return
        }
        setGroupVisibility(View.VISIBLE)

        val bidPriceBuilder = BaseUIUtil.buildPriceSpan(record.bidPrice(), record.priceRenderer())
        val bidSizeStr = record.bidSize()
        bidPrice.text = bidPriceBuilder
        bidSize.text = bidSizeStr
        val showBidDivider = StringUtils.isNotEmpty(bidPriceBuilder) || StringUtils.isNotEmpty(bidSizeStr)
        // Dividers become invisible rather than gone, so the row keeps its layout when one side is
        // empty.
        BaseUIUtil.setVisibleOrInvisible(bidDivider, showBidDivider)

        val askPriceBuilder = BaseUIUtil.buildPriceSpan(record.askPrice(), record.priceRenderer())
        val askSizeStr = record.askSize()
        askPrice.text = askPriceBuilder
        askSize.text = askSizeStr
        // Same rule as the bid divider, written inline.
        askDivider.visibility = if (StringUtils.isNotEmpty(askPriceBuilder) || StringUtils.isNotEmpty(askSizeStr)) View.VISIBLE else View.INVISIBLE
    }
}
