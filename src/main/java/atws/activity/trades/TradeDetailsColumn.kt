/*
 * Defines the main "trade" column of the trades table. Each cell shows a symbol-plus-exchange
 * line, a source-system tag, a multi-line description and an optional short line. bindData builds
 * the first line as a span with a bold symbol and a smaller exchange label, then sets the tag and
 * the short line. buildDescription assembles the description from several optional trade fields in
 * a fixed order: the currency, then the colored action label, then the month or notes, then the
 * price. The color span's offsets depend on that order.
 */
package atws.activity.trades

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView

import atws.app.R
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.FieldIdsProvider
import atws.shared.ui.table.TableColumn
import atws.shared.util.BaseUIUtil
import atws.shared.persistent.ConfigStorage

import app.contracts.SecurityType
import app.model.ColumnItem
import resources.StringResources
import app.logging.StringUtils
import app.trades.Trade

import control.TradeAction

import utils.OrderUiUtils

class TradeDetailsColumn : TableColumn(
    50,
    Gravity.START,
    -1,
    StringResources.getString(R.string.TRADE)),
    FieldIdsProvider {

    init {
        setState(R.layout.custom_trade_details_cell)
        setSortMode(R.layout.trades_new_header_cell)
    }

    override fun getFieldIds(): Array<Int> {
        return arrayOf(6, 1, 17, 10, 18, 2, 5, 12, 63, 39, 37)
    }

    override fun createCell(view: View): ColumnRenderer {
        return TradeDetailsCellHolder(view)
    }

    companion object

    class TradeDetailsCellHolder(private val itemView: View?) : ColumnRenderer(itemView) {

        private val symbolExchangeView: TextView? = itemView?.findViewById(R.id.tvSymbExch)
        private val descriptionView: TextView? = itemView?.findViewById(R.id.tvTradeDetailsAndDescription)
        private val shortDescriptionView: TextView? = itemView?.findViewById(R.id.tvShortOrderDescription)
        private val extPosHolderView: TextView? = itemView?.findViewById(R.id.ext_pos_holder)

        override fun bindData(item: ColumnItem) {
            val row = item as? TradesTableRow
            row?.trade?.let {
                // A missing context skips the whole binding, so a recycled cell would keep its old
                // contents.
                val context = itemView?.context ?: return
                BaseUIUtil.getExchangeForDisplay(
                    context,
                    SecurityType.fromCode(it.marketCode),
                    it.createdTime,
                    it.orderTypeCode,
                    it.tradeCode
                ).also { labelStr ->
                    val securitySymbol =
                        StringUtils.notNull(row.payload)
                    val b =
                        SpannableStringBuilder(
                            securitySymbol
                        )
                            .append(" ")
                            .append(labelStr)
                    // With symbol "ABC" and label "X", the text is "ABC X". Characters 0–3 are
                    // bold, and the 0.7-size span covers 3–5, which includes the separating space.
                    b.setSpan(
                        StyleSpan(Typeface.BOLD),
                        0,
                        securitySymbol.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    b.setSpan(
                        RelativeSizeSpan(0.7f),
                        securitySymbol.length,
                        b.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    symbolExchangeView?.text =
                        BaseUIUtil.wrapWithBidi(b)
                }

                BaseUIUtil.setTextWithColorTag(extPosHolderView, it.sourceSystem)

                //build description line
                buildDescription(it)

                val shortDescriptionStr = it.brokerCode
                shortDescriptionView?.text = shortDescriptionStr ?: ""
                // The line is hidden when brokerCode is null or empty. The text is still reset to
                // "" so that no stale value remains.
                shortDescriptionView?.visibility =
                    if (!StringUtils.isNotEmpty(
                            shortDescriptionStr
                        )
                    ) View.GONE else View.VISIBLE
            }
        }

        private fun buildDescription(trade: Trade) {
            val b = SpannableStringBuilder("")

            // Uses currency only when settlementCurrency is empty and the config enables
            // showTradeCurrency. Otherwise it uses settlementCurrency, which may be empty, and in
            // that case the currency line is skipped.
            val currencyStr: String? =
                if (StringUtils
                        .isEmpty(trade.settlementCurrency) && ConfigStorage.instance
                        .showTradeCurrency()
                ) trade.currency else trade.settlementCurrency
            if (StringUtils.isNotEmpty(currencyStr)) {
                b.append("$currencyStr\n")
            }

            val liquidityTradeAction =
                if (trade.liquidityFlag != null) {
                    // A null liquidityFlag gives no action, and then the label below is an empty
                    // string.
                    TradeAction.fromCode(trade.liquidityFlag)
                } else null

            var liquidityTradeActionStr =
                liquidityTradeAction?.label ?: ""

            // A liquidation appends a bracketed abbreviation to the label. A reversal replaces the
            // label with the SIDE_PENDING text. If both flags are set, liquidation wins.
            if (trade.isLiquidation) {
                liquidityTradeActionStr +=
                    "(" + StringResources.getString(R.string.LIQUIDATION_TRADE_ABBREVATION) + ")"
            } else if (trade.isReversal) {
                liquidityTradeActionStr =
                    StringResources.formatString(
                        R.string.SIDE_PENDING,
                        liquidityTradeActionStr
                    )
            }

            // The trailing space separates the action from any month, notes or price text that
            // follows.
            b.append("$liquidityTradeActionStr ")

            itemView?.context?.also {
                // the action text follows the currency line, if there is one
                val offset = if (StringUtils.isNotEmpty(currencyStr)) currencyStr?.length?.plus(1) ?: 0 else 0
                // For currency "USD" the text starts with "USD\n", so the offset is 4 and the span
                // covers 4 to 4 plus the label length. Without a currency line the span starts at
                // 0.
                b.setSpan(ForegroundColorSpan(
                    OrderUiUtils
                        .getColorForCode(
                            liquidityTradeAction?.code,
                            it
                        )
                ),
                    offset,
                    offset + liquidityTradeActionStr.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            trade.notes?.let {
                val monthStr = trade.contractMonth
                // This part is appended only when notes is non-null. In that case the contract
                // month replaces the notes if the month is non-empty and the action is an
                // investment type.
                b.append("${if (StringUtils.isNotEmpty(monthStr) && liquidityTradeAction?.isInvestmentType == true) monthStr else it} ")
            }

            trade.bookId?.let {
                // bookId is passed as the argument of the AT_PRICE format string, and a trailing
                // space follows it.
                b.append("${StringResources.formatString(R.string.AT_PRICE, it)} ")
            }

            // The description is rebuilt from scratch on every bind, so nothing from an earlier
            // trade carries over.
            descriptionView?.text = b
        }
    }
}
