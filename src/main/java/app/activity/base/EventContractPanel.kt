/*
 * Renders an event contract's quote into the views under the event data section: a strike and
 * close date line, two label and price rows, tooltips and a market rules link. Callers set side,
 * highlight and side code through setSideState and the order template through setDescription. They
 * then call bindRecord, or one of its two wrappers, with each new record. bindRecord derives
 * display prices from the record's yes and no quotes, swapping them for sell, and stores the
 * tooltip strings that the label click listeners read later. After stop, every bind call returns
 * at once and the close timer is stopped.
 */
package app.activity.base

import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.TextView
import app.logging.StringUtils
import app.nav.ActivityDialogs
import app.nav.AppFacade
import resources.StringResources
import atws.activity.contractdetails.quoteinfopermission.QuoteInfoPermissionView
import atws.app.R
import atws.shared.activity.orders.OrderUtils
import atws.shared.control.AEventSide
import atws.shared.ui.component.LinkTextView
import atws.shared.util.BaseUIUtil
import atws.shared.util.TimedTextUpdater
import control.AppType
import control.EventContractData
import control.Record
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import orders.OrderPresets

/**
 * Views are looked up once at construction from the event data section inside the price panel, so
 * the layout must hold these ids when the panel is created.
 */
class EventContractPanel(private val pricePanel: View) {
    private val eventDataSection = pricePanel.findViewById<View>(R.id.event_data)
    private val companyNameView = eventDataSection.findViewById<TextView>(R.id.event_company_name)

    private val strikeMonthView = eventDataSection.findViewById<TextView>(R.id.event_strike_month)
    private val bidLabelView = eventDataSection.findViewById<TextView>(R.id.event_bid_label)
    private val bidPriceView = eventDataSection.findViewById<TextView>(R.id.event_bid_price)
    private val askLabelView = eventDataSection.findViewById<TextView>(R.id.event_ask_label)
    private val askPriceView = eventDataSection.findViewById<TextView>(R.id.event_ask_price)
    private val marketRulesDisclaimerView =
        eventDataSection.findViewById<LinkTextView>(R.id.event_market_rules_disclaimer)
    /**
     * Null when the layout has no close countdown view; every use goes through a safe call, so the
     * panel works without it.
     */
    private val marketClosesTimer =
        eventDataSection.findViewById<TextView?>(R.id.market_closes_in)?.let {
            TimedTextUpdater(it, true)
        }

    /**
     * Used only to tint the date part of the strike line; the theme attribute chosen depends on
     * the app type.
     */
    private val secondaryTextColor = BaseUIUtil.getThemeColor(
        pricePanel.context, if (AppType.impact()) R.attr.secondary_text else R.attr.fg_tertiary
    )
    /**
     * Parses close dates such as Mar05'26, where the doubled quote is a literal apostrophe and yy
     * maps into 2000 through 2099; displayDateFormatter turns that date into Mar. 05, 2026.
     */
    private val closeDateFormatter = DateTimeFormatter.ofPattern("MMMdd''yy", Locale.ENGLISH)
    private val displayDateFormatter = DateTimeFormatter.ofPattern("MMM. dd, yyyy", Locale.ENGLISH)

    /**
     * Tooltip texts are rebuilt on each bind that has a side. The click listeners pick one by
     * sideCode, so in sell mode the bid label shows askInfo and the ask label shows bidInfo,
     * matching the swapped label texts.
     */
    private var bidInfo: String? = null
    private var askInfo: String? = null
    private var description: String? = null
    var side: EventContractData.Side? = null
        private set
    /**
     * Set only through setSideState; bindRecord reads this field, not its highlight argument, to
     * choose the labels and the accent color.
     */
    private var highlighted: Boolean = false
    var isInitialized: Boolean = false
        private set

    private var stopped = false
    private var quoteInfoPermission: QuoteInfoPermissionView? = null

    // 'S' for sell and 'B' for buy
    private var sideCode = 'B'

    /**
     * Last URL shown in the disclaimer, used to skip rebuilding the link when the same URL arrives
     * again.
     */
    private var marketRulesUrl: String? = null

    init {
        bidLabelView.setOnClickListener { onBidClick(it) }
        askLabelView.setOnClickListener { onAskClick(it) }
    }

    private fun onBidClick(view: View) {
        BaseUIUtil.showTooltip(view, if (sideCode == 'B') bidInfo else askInfo)
    }

    private fun onAskClick(view: View) {
        BaseUIUtil.showTooltip(view, if (sideCode == 'B') askInfo else bidInfo)
    }

    fun updateRecord(record: Record, side: EventContractData.Side?) = bindRecord(record, side)

    fun updateRecordWithSideCode(
        record: Record,
        side: EventContractData.Side?,
        sideCode: Char
    ) = bindRecord(record, side, sideCode)

    fun bindRecord(
        record: Record,
        side: EventContractData.Side? = this.side,
        sideCode: Char = this.sideCode,
        highlight: Boolean = true,
        initializing: Boolean = false,
        showBestOrder: Boolean = false
    ) {
        // After stop the panel ignores all updates, including record callbacks that arrive late.
        if (stopped) {
            return
        }
        if (initializing) {
            isInitialized = true
        }

        // Clears any minimum height set earlier through setMinimumHeight before the new content is
        // laid out.
        setMinimumHeight(0)

        companyNameView?.text = record.companyName()

        val strikePrice = record.eventStrikePrice()
        val dateStr = formatDate(record.eventCloseDate())
        if (StringUtils.isNotEmpty(strikePrice) || StringUtils.isNotEmpty(dateStr)) {
            var text: CharSequence? = if (StringUtils.isNotEmpty(strikePrice)) "$strikePrice  $dateStr" else dateStr
            // Build strikePriceMonth. Show the date in the secondary text color
            if (text != null && dateStr != null) {
                // With strike 50 and date Mar. 05, 2026, the text is "50  Mar. 05, 2026" and the
                // color span runs from index 4 to the end, so only the date is tinted.
                val start = text.indexOf(dateStr)
                text = SpannableString(text).apply {
                    setSpan(
                        ForegroundColorSpan(secondaryTextColor),
                        start,
                        length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            strikeMonthView.text = text
        }

        // With no side, the price rows keep their previous text and colors; only the header, timer
        // and permission views update.
        if (side != null) {
            // For sell the roles flip: bid takes the side's ask and ask takes its bid, so a YES
            // sell shows yesAsk as bid. last takes the opposite side's bid for buy and its ask for
            // sell.
            val sell = sideCode == 'S'

            // Values for display
            val bid: String?
            val bidSize: String?
            val ask: String?
            val askSize: String?
            val last: String?
            if (side == EventContractData.Side.YES) {
                // side YES
                bid = if (sell) record.yesAsk() else record.yesBid()
                bidSize = if (sell) record.yesAskSize() else record.yesBidSize()
                ask = if (sell) record.yesBid() else record.yesAsk()
                askSize = if (sell) record.yesBidSize() else record.yesAskSize()
                last = if (sell) record.noAsk() else record.noBid()
            } else {
                // side NO
                bid = if (sell) record.noAsk() else record.noBid()
                bidSize = if (sell) record.noAskSize() else record.noBidSize()
                ask = if (sell) record.noBid() else record.noAsk()
                askSize = if (sell) record.noBidSize() else record.noAskSize()
                last = if (sell) record.yesAsk() else record.yesBid()
            }

            // Values for the order template
            val infoResId = if (sell) R.string.ASK_INFO else R.string.BID_INFO
            bidInfo = StringResources.getString(
                infoResId, formatCurrency(bid, record.currency()), StringUtils.toDisplayString(bidSize)
            )
            // Undoing the sell swap recovers the record's real quotes, so the template always gets
            // the side's ask as the buy price and its bid as the sell price, whatever the side
            // code.
            val buyOrderBid = if (sell) bid else ask
            val buyOrderBidSize = if (sell) bidSize else askSize

            val sellOrderAsk = if (sell) ask else bid
            val sellOrderAskSize = if (sell) askSize else bidSize
            askInfo = OrderPresets.fillTemplate(
                description,
                formatCurrency(buyOrderBid, record.currency()),
                buyOrderBidSize,
                formatCurrency(last, record.currency()),
                formatCurrency(sellOrderAsk, record.currency()),
                sellOrderAskSize
            )

            // Labels: price label by side code, action label by side and state
            val priceLabel = StringResources.getString(getPriceLabelRes(sideCode, highlighted))
            val actionLabel =
                StringResources.getString(getActionLabelRes(side, sideCode, highlighted, showBestOrder))
            val bidPrice = buildPriceLabel(bid, bidSize, record.currency())
            val askPrice = buildPriceLabel(ask, askSize, record.currency())
            // The ask icon depends on the filled template text, while the bid icon is hidden only
            // when both the bid price and the bid size are empty.
            val askEmpty = StringUtils.isEmpty(askInfo)
            val bidEmpty = StringUtils.isEmpty(bid) && StringUtils.isEmpty(bidSize)
            // In sell mode the first row carries the action label and the price built from ask,
            // and its icon follows askInfo, so it lines up with what onBidClick shows for side
            // code S.
            if (sell) {
                // swap bid/ask
                bidLabelView.text = actionLabel
                askLabelView.text = priceLabel
                bidPriceView.text = askPrice
                styleInfoIcon(bidLabelView, askEmpty)
                askPriceView.text = bidPrice
                styleInfoIcon(askLabelView, bidEmpty)
            } else {
                bidLabelView.text = priceLabel
                askLabelView.text = actionLabel
                bidPriceView.text = bidPrice
                styleInfoIcon(bidLabelView, bidEmpty)
                askPriceView.text = askPrice
                styleInfoIcon(askLabelView, askEmpty)
            }
            // Both prices share one color: the accent when highlighted, otherwise the side's color
            // from AEventSide, falling back to primary text when fromSide gives null.
            if (highlight) {
                val color = if (highlighted) {
                    R.attr.colorAccent
                } else {
                    AEventSide.fromSide(side)?.colorSideAttr ?: R.attr.primary_text
                }
                val themeColor = BaseUIUtil.getThemeColorForView(askPriceView, color)
                bidPriceView.setTextColor(themeColor)
                askPriceView.setTextColor(themeColor)
            }
        }
        marketClosesTimer?.showRecord(record, showBestOrder)

        // The permission view is created once, with the first bound record, and is only updated
        // afterwards.
        if (quoteInfoPermission == null) {
            quoteInfoPermission = QuoteInfoPermissionView(eventDataSection, record, false, false)
        }
        quoteInfoPermission?.updateItems(record, showBestOrder)
    }

    /**
     * Controls Compare mode order highlighting with accent color.
     *
     * @param side        side for which order bar will be drawn
     * @param highlighted highlights order option
     */
    fun setSideState(side: EventContractData.Side?, highlighted: Boolean, sideCode: Char) {
        this.side = side
        this.highlighted = highlighted
        this.sideCode = sideCode
    }

    fun setDescription(description: String?) {
        this.description = description
    }

    fun stop() {
        stopped = true
        marketClosesTimer?.stop()
    }

    fun setMinimumHeight(value: Int) {
        if (pricePanel.minimumHeight != value) {
            pricePanel.minimumHeight = value
        }
    }

    fun setDataVisible(visible: Boolean) {
        BaseUIUtil.setVisibleOrGone(eventDataSection, visible)
    }

    /** The contract's market rules, when the order rules bring any, are offered as the market rules link. */
    fun setMarketRules(marketRules: String?) {
        // Null or empty rules leave the current link in place rather than hiding it.
        if (!marketRules.isNullOrEmpty()) {
            setMarketRulesUrl(marketRules, false)
        }
    }

    fun setMarketRulesUrl(url: String, isCompare: Boolean) {
        if (StringUtils.isSameString(url, marketRulesUrl)) {
            return
        }
        marketRulesUrl = url
        // The disclaimer shows HTML text, and its pre-click action opens the market rules screen
        // for this URL with the account chooser turned off.
        marketRulesDisclaimerView?.apply {
            visibility = View.VISIBLE
            text = Html.fromHtml(
                StringResources.getString(
                    if (isCompare) R.string.COMPARE_MARKET_RULES_COMPLIANCE_DESC else R.string.SHOW_MARKET_RULES_COMPLIANCE_DESC,
                    url
                ),
                0
            )
            removeLinkUnderlines()
            setPreClickAction({ openMarketRulesCompare(url) }, true)
        }
    }

    private fun openMarketRulesCompare(mrn: String) {
        ActivityDialogs.getCurrentActivity()?.let { fragmentActivity ->
            AppFacade.getRootIntents().openEventContract(
                fragmentActivity,
                "market-rules-compare",
                mrn,
                Bundle().also { args ->
                    args.putBoolean("atws.account.chooser_enabled", false)
                }
            )
        }
    }

    /**
     * On a parse failure, such as a date already in display form, the raw string is returned
     * unchanged; null stays null.
     */
    fun formatDate(dateStr: String?): String? = try {
        dateStr?.let {
            val date = LocalDate.parse(it, closeDateFormatter)
            displayDateFormatter.format(date)
        }
    } catch (e: Exception) {
        dateStr
    }

    fun getActionLabelRes(
        side: EventContractData.Side?,
        sideCode: Char,
        highlight: Boolean,
        showBid: Boolean
    ): Int {
        val isYes = side == EventContractData.Side.YES
        // The order of checks sets priority: highlighted gives CLOSE_NOW, then best-order mode,
        // then buy, otherwise sell; a null side counts as NO.
        return when {
            highlight -> R.string.CLOSE_NOW
            showBid -> if (isYes) R.string.BEST_BUY_YES_NOW else R.string.BEST_BUY_NO_NOW
            sideCode == 'B' -> if (isYes) R.string.BUY_YES_NOW else R.string.BUY_NO_NOW
            else -> if (isYes) R.string.SELL_YES_NOW else R.string.SELL_NO_NOW
        }
    }

    fun getPriceLabelRes(label: Char, showBestBid: Boolean): Int {
        // Any code other than S, including an unexpected one, is treated as buy.
        return when (label) {
            'S' -> R.string.LOWEST_ASK
            else -> {
                if (showBestBid) {
                    R.string.BEST_BID
                } else {
                    R.string.HIGHEST_BID
                }
            }
        }
    }

    companion object {
        /**
         * A missing price shows as a dash. The size part, e.g. " x 100" after the price, is drawn
         * at half size from the end of the price text to the end of the label.
         */
        private fun buildPriceLabel(minimum: String?, minimumSize: String?, currency: String?): CharSequence {
            val priceLabel = formatCurrency(if (StringUtils.isNotEmpty(minimum)) minimum else "-", currency)
            val sizeLabel = if (StringUtils.isEmpty(minimumSize)) "" else " x ${StringUtils.toDisplayString(minimumSize)}"
            val totalPriceLabel = priceLabel + sizeLabel
            return SpannableString(BaseUIUtil.wrapWithBidi(totalPriceLabel)).apply {
                setSpan(RelativeSizeSpan(0.5f), priceLabel.length, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }

        private fun formatCurrency(value: String?, currency: String?): String =
            OrderUtils.formatCurrencyAmount(currency, true, StringUtils.toDisplayString(value), "")

        private fun styleInfoIcon(priceTextView: TextView, noInfo: Boolean) {
            // Labels without info are not clickable and lose the end icon, so no empty tooltip can
            // be opened.
            priceTextView.isClickable = !noInfo
            if (noInfo) {
                priceTextView.setCompoundDrawablesRelative(null, null, null, null)
            } else {
                priceTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    if (AppType.impact()) R.drawable.ic_impact_info else R.drawable.ic_info,
                    0
                )
            }
        }
    }
}
