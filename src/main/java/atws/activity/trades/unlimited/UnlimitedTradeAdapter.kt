/*
 * Fills a RecyclerView with a mixed list of trade rows, date headers, account headers and a
 * footer, creating and binding a holder for each item type from the current list. The constructor
 * also adds two decorations to the given RecyclerView. One is a sticky date header drawn from a
 * separately inflated DateHeaderViewHolder. The other draws dividers whose presence and insets
 * depend on the type of the next row. Row clicks and the date lookup for the sticky header go out
 * through Listener. A lifecycle observer refreshes the sticky header on privacy mode changes,
 * because rebinding list rows never reaches that detached view.
 */
package atws.activity.trades.unlimited

import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.persistent.ConfigStorage
import atws.shared.util.BaseUIUtil
import atws.util.StickyHeaderItemDecoration
import atws.util.ViewProvider
import app.decor.DividerDecoration
import formatting.RecordTextFormatter
import resources.dimenPixels
import textutils.hasText
import utils.NumberUtils
import utils.OrderUiUtils
import utils.PrivacyModeObserver
import utils.inflateView

internal class UnlimitedTradeAdapter(
        private val listener: Listener,
        recyclerView: RecyclerView,
        lifecycle: Lifecycle
) : ListAdapter<IUnlimitedTradeItem, UnlimitedTradeAdapter.ItemViewHolder>(AccountKey.DIFF_CALLBACK) {

    /**
     * One formatter, built from the RecyclerView's context, is shared by every trade row for its
     * symbol line.
     */
    private val formatter = RecordTextFormatter(recyclerView.context)

    init {
        // The row is inflated against the RecyclerView but not attached to it (false), so it
        // serves only as the sticky header's view and is never a list item.
        val rowView = LayoutInflater.from(recyclerView.context).inflate(R.layout.unlimited_trade_date_header_row, recyclerView, false)
        val headerViewHolder = DateHeaderViewHolder(rowView)

        // The observer's boolean is ignored: the header only refreshes its privacy-aware P&L text,
        // which rebinding the list rows never touches.
        lifecycle.addObserver(PrivacyModeObserver { onPrivacyModeChanged(headerViewHolder, it) })

        recyclerView.addItemDecoration(
                StickyHeaderItemDecoration(
                        object : StickyHeaderItemDecoration.StickyHeaderListener {
                            override fun isStickyPosition(position: Int): Boolean {
                                // Every date header row is a sticky position; other rows scroll
                                // under the pinned header.
                                return currentList[position].itemType == IUnlimitedTradeItem.ItemType.DATE_HEADER
                            }

                            override fun bindHeader(position: Int, headerViewHolder: ViewProvider) {
                                // Walk back to the nearest item that tells which date header applies
                                for (i in position downTo 0) {
                                    val item = currentList[i]

                                    when {
                                        // A date header row binds directly and ends the walk.
                                        item.itemType == IUnlimitedTradeItem.ItemType.DATE_HEADER -> {
                                            (headerViewHolder as DateHeaderViewHolder).bind(item as DateHeaderItem)
                                            break
                                        }
                                        // A trade row that is not a partial-fill header asks the
                                        // listener for its date, and a null answer keeps the walk
                                        // going. Account headers, footers and partial-fill header
                                        // rows are passed over. If the walk reaches 0 with no
                                        // match, the header keeps whatever it was bound to before.
                                        item.itemType == IUnlimitedTradeItem.ItemType.TRADE && !(item as UnlimitedTradeItem).isPartialFillHeader -> {
                                            val dateHeader = listener.findDateHeader(item)
                                            if (dateHeader != null) {
                                                (headerViewHolder as DateHeaderViewHolder).bind(dateHeader)
                                                break
                                            }
                                        }
                                        else -> {
                                            /* do nothing */
                                        }
                                    }
                                }
                            }
                        }, headerViewHolder
                )
        )

        val dividerProvider = object : DividerDecoration.DividerProvider {

            private val horizontalPadding = dimenPixels(R.dimen.unlimited_trades_horizontal_padding_default)
            private val indentedStartPadding = dimenPixels(R.dimen.unlimited_trades_start_padding_indented)

            // A divider goes only below a trade row, and not when the next row is a date header or
            // footer. A last row that is a trade, having no next row, gets one. Example: for
            // [DATE_HEADER, TRADE, TRADE, FOOTER], only position 1 gets a divider.
            override fun hasDividerAt(position: Int): Boolean {
                return currentList[position].itemType == IUnlimitedTradeItem.ItemType.TRADE
                        && (currentList.size <= position + 1
                        || currentList[position + 1].itemType != IUnlimitedTradeItem.ItemType.DATE_HEADER
                        && currentList[position + 1].itemType != IUnlimitedTradeItem.ItemType.FOOTER)
            }

            override fun getStartInset(position: Int): Int {
                val currentItem = currentList[position]
                return if (currentItem.itemType == IUnlimitedTradeItem.ItemType.TRADE) {
                    when {
                        // A trade just above an account header gets a full-width divider (inset
                        // 0). Trades inside a partial-fill group start at the same indent their
                        // content uses in TradeViewHolder. Everything else uses the default
                        // padding.
                        currentList.size > position + 1
                                && currentList[position + 1].itemType == IUnlimitedTradeItem.ItemType.ACCOUNT_HEADER -> 0
                        (currentItem as UnlimitedTradeItem).isPartOfPartialFillTradeGroup -> indentedStartPadding
                        else -> horizontalPadding
                    }
                } else horizontalPadding

            }

            // This mirrors the start rule: only a trade followed by an account header runs to the
            // end edge.
            override fun getEndInset(position: Int): Int {
                return when {
                    currentList[position].itemType == IUnlimitedTradeItem.ItemType.TRADE
                            && currentList.size > position + 1
                            && currentList[position + 1].itemType == IUnlimitedTradeItem.ItemType.ACCOUNT_HEADER -> 0
                    else -> horizontalPadding
                }
            }
        }

        recyclerView.addItemDecoration(DividerDecoration(dividerProvider, recyclerView.context))
    }

    private fun onPrivacyModeChanged(headerViewHolder: DateHeaderViewHolder, privacyMode: Boolean) {
        headerViewHolder.refreshPrivacyMode()
    }

    /**
     * The casts rely on onCreateViewHolder having built the holder for the type id that
     * getItemViewType returned for this position; a mismatch would throw ClassCastException.
     */
    fun bindItem(holder: ItemViewHolder, position: Int) {
        val item = currentList[position]
        when (item.itemType) {
            IUnlimitedTradeItem.ItemType.TRADE -> (holder as TradeViewHolder).bind(item as UnlimitedTradeItem)
            IUnlimitedTradeItem.ItemType.DATE_HEADER -> (holder as DateHeaderItemViewHolder).bind(item as DateHeaderItem)
            IUnlimitedTradeItem.ItemType.ACCOUNT_HEADER -> (holder as AccountHeaderViewHolder).bind(item as AccountHeaderItem)
            IUnlimitedTradeItem.ItemType.FOOTER -> (holder as FooterViewHolder).bind(item as FooterItem)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // An unknown type id falls back to a trade row holder.
        return when (viewType) {
            IUnlimitedTradeItem.ItemType.TRADE.id -> TradeViewHolder(parent)
            IUnlimitedTradeItem.ItemType.DATE_HEADER.id -> DateHeaderItemViewHolder(parent)
            IUnlimitedTradeItem.ItemType.ACCOUNT_HEADER.id -> AccountHeaderViewHolder(parent)
            IUnlimitedTradeItem.ItemType.FOOTER.id -> FooterViewHolder(parent)
            else -> TradeViewHolder(parent)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return currentList[position].itemType.id
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        bindItem(holder, position)
    }

    inner class TradeViewHolder(parent: ViewGroup) : ItemViewHolder(parent, R.layout.unlimited_trade_row) {

        private val symbolExchView = itemView.findViewById<TextView>(R.id.tvSymbolExch)
        private val tradeCodesView = itemView.findViewById<TextView>(R.id.tvTradeCodes)
        private val extPosHolderView = itemView.findViewById<TextView>(R.id.tvExtPosHolder)
        private val companyNameView = itemView.findViewById<TextView>(R.id.tvCompanyName)
        private val contractDescriptionView = itemView.findViewById<TextView>(R.id.tvContractDescription)
        private val actionView = itemView.findViewById<TextView>(R.id.tvAction)
        private val orderDescriptionView = itemView.findViewById<TextView>(R.id.tvOrderDescription)
        private val fillPriceView = itemView.findViewById<TextView>(R.id.tvFillPrice)
        private val amountView = itemView.findViewById<TextView>(R.id.tvAmount)
        private val commissionView = itemView.findViewById<TextView>(R.id.tvCommission)
        private val timeView = itemView.findViewById<TextView>(R.id.tvTime)
        private val pnlView = itemView.findViewById<TextView>(R.id.tvPnl)
        private val contentStartGuideline = itemView.findViewById<Guideline>(R.id.contentStartGuideline)
        private val dropDownArrow = itemView.findViewById<ImageView>(R.id.ivDropDownArrow)

        fun bind(item: UnlimitedTradeItem) {
            // The click listener is set again on every bind, so a recycled row reports the item it
            // shows now.
            itemView.setOnClickListener { onRowClick(item, this@UnlimitedTradeAdapter, it) }
            // The arrow appears only on partial-fill header rows and turns 180 degrees while the
            // group is expanded.
            dropDownArrow.visibility = if (item.isPartialFillHeader) View.VISIBLE else View.GONE
            dropDownArrow.rotation = if (item.isHeaderExpanded) 180f else 0f

            // Grouped rows move their content start to the same indented padding used for their
            // divider's start inset, so the rows of a group line up with each other.
            contentStartGuideline.setGuidelineBegin(
                    dimenPixels(
                            if (!item.isPartOfPartialFillTradeGroup) {
                                R.dimen.nav_m
                            } else {
                                R.dimen.unlimited_trades_start_padding_indented

                            }
                    )
            )

            val additionalInfo = BaseUIUtil.getExchangeForDisplay(symbolExchView.context, item.secType, item.exchange, null, null)
            // The last argument is true only for rows outside a partial-fill group.
            symbolExchView.text = formatter.format(item.symbol, additionalInfo, !item.isPartOfPartialFillTradeGroup)

            val tradeCodesText = TradeCodesFormatter.format(tradeCodesView.context, item.tradeCodes)
            tradeCodesView.text = tradeCodesText
            // Trade codes take no space when the formatted text is empty.
            tradeCodesView.visibility = if (tradeCodesText.hasText()) View.VISIBLE else View.GONE

            BaseUIUtil.setTextWithColorTag(extPosHolderView, item.extPosHolder)

            // A leading symbol that the symbol row already shows is cut off the description
            var contractDescription = item.contractDescription
            // Example with symbol AAPL: a null, blank or exactly "AAPL" description is hidden.
            // "AAPL 150 Call" becomes "150 Call" and shows. "AAPL" followed only by spaces trims
            // to blank and hides. "AAPLX Call" has no space after the symbol, so it shows
            // unchanged.
            val shouldDisplayContractDescription = if (!contractDescription.isNullOrBlank() && contractDescription != item.symbol) {
                if (contractDescription.startsWith("${item.symbol} ")) {
                    contractDescription = contractDescription.removePrefix(item.symbol).trimStart()
                    contractDescription.isNotBlank()
                } else {
                    true
                }
            } else {
                false
            }

            companyNameView.text = item.companyName
            // The company name needs both the stored show-company-name setting and a non-empty
            // name.
            companyNameView.visibility = if (ConfigStorage.instance.showCompanyName() && !item.companyName.isNullOrEmpty()) View.VISIBLE else View.GONE

            contractDescriptionView.text = contractDescription
            contractDescriptionView.visibility = if (shouldDisplayContractDescription) View.VISIBLE else View.GONE

            // Only the action text takes the side's theme colour, because the span ends at its
            // length. Example: BUY with a size shows BUY coloured and then the formatted size in
            // the default colour.
            val descriptionText = SpannableStringBuilder(item.tradeActionText)
                    .apply {
                        setSpan(
                                ForegroundColorSpan(BaseUIUtil.getThemeColor(actionView.context, item.sideColorAttr)),
                                0,
                                item.tradeActionText.length,
                                0
                        )
                    }.append(" ${NumberUtils.formatBigDecimal(item.tradeSize)}")

            actionView.text = descriptionText
            orderDescriptionView.text = item.orderDescription
            // The order description is hidden for grouped partial-fill rows as well as when it is
            // null.
            orderDescriptionView.visibility = if (item.orderDescription != null && !item.isPartOfPartialFillTradeGroup) View.VISIBLE else View.GONE
            fillPriceView.text = item.formattedFillPrice

            amountView.text = OrderUiUtils.formatCurrencyText(item.tradeCurrency, NumberUtils.formatRange(item.netAmount, 0, 2), false)
            commissionView.text = OrderUiUtils.formatCurrencyText(item.tradeCurrency, NumberUtils.formatRange(item.tradeCommission, 0, 2), false)

            val layoutParams = commissionView.layoutParams
            // The commission view's height depends on whether the contract description line is
            // shown, choosing the second-row or the third-row minimum height.
            layoutParams.height = dimenPixels(
                    if (shouldDisplayContractDescription) {
                        R.dimen.unlimited_trades_min_second_row_height
                    } else {
                        R.dimen.unlimited_trades_min_third_row_height
                    }
            )

            commissionView.layoutParams = layoutParams


            timeView.text = item.timeString
            // The colour is taken from the formatted string rather than the raw number, the same
            // way as in DateHeaderViewHolder.
            val pnl = NumberUtils.formatRange(item.realizedPnl, 0, 2)
            pnlView.text = OrderUiUtils.formatCurrencyText(item.tradeCurrency, pnl, true)
            pnlView.setTextColor(BaseUIUtil.getColorByString(pnl, pnlView.context))
        }

        private fun onRowClick(item: UnlimitedTradeItem, adapter: UnlimitedTradeAdapter, it: View) {
            // A click on a partial-fill header calls onTradeCollapse; a click on any other trade
            // row calls onTradeExpand. Both pass the trade id.
            if (item.isPartialFillHeader) {
                adapter.listener.onTradeCollapse(item.id)
            } else {
                adapter.listener.onTradeExpand(item.id)
            }
        }
    }

    inner class AccountHeaderViewHolder(parent: ViewGroup) : ItemViewHolder(parent, R.layout.unlimited_trade_account_header_row) {
        private val accountText = itemView.findViewById<TextView>(R.id.tvAccount)

        fun bind(item: AccountHeaderItem) {
            accountText.text = item.accountName
        }
    }

    inner class FooterViewHolder(parent: ViewGroup) : ItemViewHolder(parent, R.layout.unlimited_trade_footer_row) {

        private val fabPlaceholder = itemView.findViewById<View>(R.id.fab_placeholder)

        fun bind(item: FooterItem) {
            // The footer item alone decides whether its placeholder view takes space.
            fabPlaceholder.visibility = if (item.isVisible) View.VISIBLE else View.GONE
        }
    }

    inner class DateHeaderItemViewHolder(parent: ViewGroup) : ItemViewHolder(parent, R.layout.unlimited_trade_date_header_row) {
        /**
         * This holder reuses the same binder and layout as the sticky header, so the pinned header
         * and the in-list date rows look alike.
         */
        private val dateHeader = DateHeaderViewHolder(itemView)

        fun bind(item: DateHeaderItem) {
            dateHeader.bind(item)
        }
    }

    /**
     * Each subclass inflates its own layout into the parent, which lets onCreateViewHolder choose
     * the holder by type id alone.
     */
    abstract inner class ItemViewHolder(parent: ViewGroup, layout: Int) : RecyclerView.ViewHolder(parent.inflateView(layout))

    interface Listener {
        fun onTradeCollapse(tradeId: String)
        fun onTradeExpand(tradeId: String)
        /**
         * This may return null, in which case bindHeader keeps walking back to earlier rows.
         */
        fun findDateHeader(item: UnlimitedTradeItem): DateHeaderItem?
    }
}
