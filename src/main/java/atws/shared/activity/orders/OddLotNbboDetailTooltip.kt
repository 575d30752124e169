/*
 * Shows a popup with the odd-lot best bid and best ask for an order, each as a price, size and
 * exchange row, plus a link that opens an FAQ page. The constructor looks up the views, wires the
 * click handlers and then calls bindData. bindData fills both rows through bindQuoteRow and stores
 * the exchange texts that the bid and ask tooltip views show when tapped. bindData can be called
 * again later with fresh data, and the click handlers always use the texts from the latest call.
 */
package atws.shared.activity.orders

import resources.StringResources
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils2
import app.logging.StringUtils
import control.OddLotMarketData
import app.quoteinfo.ui.BboExchangesDialog

internal class OddLotNbboDetailTooltip(
    context: Context,
    data: OddLotMarketData?,
    exchangeKey: String?
) : OrderEntryTooltip(context, R.layout.p1_wlop_odd_lot_nbbo, BaseUIUtil.getThemeColor(context, R.color.odd_lot_nbbo_background), Gravity.TOP or Gravity.END, null) {

    private val bidPriceView: TextView
    private val askPriceView: TextView
    private val bidRowView: View
    private val askRowView: View
    private val bidSizeView: TextView
    private val askSizeView: TextView
    private val bidPriceTooltipView: TextView
    private val askPriceTooltipView: TextView

    /**
     * Popup text for the bid exchange tooltip, set by bindData; while it is null or empty,
     * onBidClick shows nothing.
     */
    private var firstTooltipText: String? = null
    /**
     * Popup text for the ask exchange tooltip, filled and checked the same way as
     * firstTooltipText.
     */
    private var secondTooltipText: String? = null

    init {
        val view = contentView()
        view.requireViewById<View>(R.id.detail_faq_link).setOnClickListener { onFaqClick(it) }
        bidPriceView  = view.requireViewById(R.id.bid_price)
        askPriceView  = view.requireViewById(R.id.ask_price)
        bidRowView    = view.requireViewById(R.id.bid_row)
        askRowView    = view.requireViewById(R.id.ask_row)
        bidSizeView   = view.requireViewById(R.id.bid_size)
        askSizeView   = view.requireViewById(R.id.ask_size)
        bidPriceTooltipView = view.requireViewById(R.id.bid_tooltip)
        bidPriceTooltipView.setOnClickListener { onBidClick(it) }
        askPriceTooltipView = view.requireViewById(R.id.ask_tooltip)
        askPriceTooltipView.setOnClickListener { onAskClick(it) }
        // Binding must run last, because bindQuoteRow writes into the views assigned above.
        bindData(data, exchangeKey)
    }

    private fun onFaqClick(view: View) {
        LinksUtils2.openFaqPage("Odd_Lot_NBBO_FAQs", null, true)
    }

    private fun onBidClick(view: View) {
        if (StringUtils.isNotEmpty(firstTooltipText)) {
            BaseUIUtil.showPopupAtLocation(view, firstTooltipText)
        }
    }

    private fun onAskClick(view: View) {
        if (StringUtils.isNotEmpty(secondTooltipText)) {
            BaseUIUtil.showPopupAtLocation(view, secondTooltipText)
        }
    }

    private fun bindQuoteRow(priceView: TextView, rowView: View, sizeView: TextView, tooltipView: TextView, price: String?, size: String?, exchange: String?, priceColor: Int) {
        // A side counts as available if either its price or its size is real. For example, a price
        // that is not real with a real size still shows the row, and displayOrDash puts a dash for
        // the price. Only when both fail does the price read NOT_AVAILABLE in gray, the size row
        // collapse and the texts clear.
        if (OddLotMarketData.isRealValue(price) || OddLotMarketData.isRealValue(size)) {
            priceView.text = StringUtils.displayOrDash(price)
            priceView.setTextColor(BaseUIUtil.getThemeColor(priceView.context, priceColor))
            rowView.visibility = View.VISIBLE
            sizeView.text = StringUtils.displayOrDash(size)
            tooltipView.text = StringUtils.displayOrDash(exchange)
        } else {
            priceView.text = StringResources.getString(R.string.NOT_AVAILABLE)
            priceView.setTextColor(BaseUIUtil.getThemeColor(priceView.context, R.color.ca_mid_gray))
            rowView.visibility = View.GONE
            sizeView.text = ""
            tooltipView.text = ""
        }
    }

    fun bindData(data: OddLotMarketData?, exchangeKey: String?) {
        bindQuoteRow(bidPriceView, bidRowView, bidSizeView, bidPriceTooltipView, data?.bidPrice, data?.bidSize, data?.bidExchange, R.color.odd_lot_bid_price)
        bindQuoteRow(askPriceView, askRowView, askSizeView, askPriceTooltipView, data?.askPrice, data?.askSize, data?.askExchange, R.color.odd_lot_ask_price)
        // The exchange texts are built even when a row is hidden; the click handlers decide only
        // from whether the text is empty.
        firstTooltipText  = BboExchangesDialog.buildExchangesText(exchangeKey, data?.bidExchange)
        secondTooltipText = BboExchangesDialog.buildExchangesText(exchangeKey, data?.askExchange)
    }
}
