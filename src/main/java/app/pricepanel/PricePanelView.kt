package app.pricepanel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.activity.base.EventContractPanel
import app.impact.OrderFactory
import app.logging.StringUtils
import atws.app.R
import atws.shared.activity.orders.OrderUtils
import atws.shared.util.BaseUIUtil
import control.Record

/**
 * Interface defining the contract for different price panel implementations
 */
interface PricePanelView {

    /**
     * Bind record data to the price panel
     */
    fun bindRecord(record: Record?)

    /**
     * Refresh panel with snapshot data
     */
    fun updateFromSnapshot(record: Record)

    /**
     * Get event contract panel delegate
     */
    fun getPriceDelegate(): EventContractPanel?

    /**
     * Set custom price label text
     */
    fun setLabel(label: String?)

    /**
     * Set listener for the info/reload icon
     */
    fun setOnIconClickListener(listener: View.OnClickListener)

    /**
     * Clean up resources
     */
    fun dispose()

    companion object {

        /**
         * Inflates the simplified or the full price panel into the container and creates its view
         */
        fun create(useSimplified: Boolean, context: Context?, pricePanelContainer: ViewGroup): PricePanelView {
            return if (useSimplified) {
                // Inflated with attachToRoot false and added explicitly, then R.id.pricePanel is
                // looked up in the container, so both layouts must define that id.
                pricePanelContainer.addView(LayoutInflater.from(context)
                    .inflate(R.layout.impact_price_panel_simplified, pricePanelContainer, false))
                SimplifiedPricePanel(pricePanelContainer.findViewById(R.id.pricePanel))
            } else {
                pricePanelContainer.addView(LayoutInflater.from(context)
                    .inflate(R.layout.impact_price_panel, pricePanelContainer, false))
                FullPricePanel(pricePanelContainer.findViewById(R.id.pricePanel))
            }
        }
    }

    /**
     * Build price label Last Price with currency formatting
     */
    fun buildLastPriceText(record: Record): CharSequence {
        val lastPriceStr = record.lastPrice
        // An empty or null last price yields OrderFactory.EMPTY_TEXT instead of a status label.
        if (StringUtils.isNotEmpty(lastPriceStr)) {
            var lastPrice = lastPriceStr
            var currencyCode = record.currencyCode
            // The default currency is used only when currencyCode is null; if both are empty the
            // raw last price is shown without currency formatting.
            if (currencyCode == null)
                currencyCode = record.defaultCurrencyCode
            if (StringUtils.isNotEmpty(currencyCode))
                lastPrice = OrderUtils.formatCurrencyAmount(currencyCode, true, lastPriceStr, "")

            // Use the same status label format as expanded panel
            val mdShowMode = BaseUIUtil.getMktDataShowModeForRecord(record, record.exchange, false)
            val statusLabel = BaseUIUtil.buildStatusLabel(mdShowMode, lastPrice.toString())
            return BaseUIUtil.wrapWithBidi(statusLabel)
        } else {
            return OrderFactory.EMPTY_TEXT
        }
    }

    /**
     * Build price label for Bid/Ask with currency formatting
     */
    fun buildBidAskText(bidAskStr: String?, currencyCode: String?): CharSequence {
        if (StringUtils.isNotEmpty(bidAskStr)) {
            var bidAsk: CharSequence? = bidAskStr
            // No default-currency fallback here: callers pass an already resolved code, and an
            // empty code leaves the raw value.
            if (StringUtils.isNotEmpty(currencyCode))
                bidAsk = OrderUtils.formatCurrencyAmount(currencyCode, true, bidAskStr!!, "")
            return BaseUIUtil.wrapWithBidi(bidAsk)
        } else {
            return OrderFactory.EMPTY_TEXT
        }
    }

    /**
     * Format quantity for display (e.g. " x N")
     */
    fun formatQuantity(qty: String?): String {
        if (!StringUtils.isNotEmpty(qty)) {
            return ""
        } else {
            // For qty "5" this gives " x 5" left to right and "5 x " right to left; a null or
            // empty qty gives "".
            val qtyPrefix = if (BaseUIUtil.isRtlLayout()) "$qty x " else " x " + qty
            return qtyPrefix.toString()
        }
    }
}
