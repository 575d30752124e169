/*
 * Defines the trades-table column whose cell stacks three lines: the trade time, an amount, and a
 * colored value. The amount comes from TradeFormatter.formatAsk, and the colored value comes from
 * commissionAmount. The companion objects hold one GMT calendar and two formatters, which every
 * AmountPnlCellHolder shares. bindData parses the trade time, picks a time-only or date-and-time
 * form, fills the amount, and then shows or hides the third line depending on whether a value
 * could be formatted.
 */
package atws.activity.trades

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView

import atws.app.R
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.FieldIdsProvider
import atws.shared.ui.table.TableColumn
import atws.shared.util.BaseUIUtil

import app.model.ColumnItem
import resources.StringResources
import app.logging.StringUtils

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import utils.CommonUtils2
import utils.NumberUtils
import utils.OrderUiUtils
import utils.TimeFormatUtils

class TradeAmountPnlColumn : TableColumn(
    35,
    Gravity.END,
    -1,
    StringResources.getString(R.string.AMOUNT_PNL)),
    FieldIdsProvider {

    init {
        setState(R.layout.custom_trade_amount_pnl_cell)
        setSortMode(R.layout.trades_new_last_header_cell)
    }

    override fun getFieldIds(): Array<Int> {
        return arrayOf(4, 6, 7, 12, 41)
    }

    override fun createCell(view: View): ColumnRenderer {
        return AmountPnlCellHolder(view)
    }

    companion object

    class AmountPnlCellHolder(itemView: View?) : ColumnRenderer(itemView) {

        companion object {

            /**
             * A single instance serves every holder as the reference calendar passed to
             * TimeFormatUtils.toLocalCalendar.
             */
            private val gmtCalendar = Calendar.getInstance(
                TimeZone.getTimeZone("GMT"))

            /**
             * Both formatters take the default locale once, when the companion object is first
             * used. Later locale changes do not reach them.
             */
            private val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            private var dateFormat = SimpleDateFormat("MMM dd", Locale.getDefault())
        }

        private val dateTimeView: TextView? = itemView?.findViewById(R.id.tvDateTime)
        private val netAmountView: TextView? = itemView?.findViewById(R.id.tvNetAmount)
        private val pnlView: TextView? = itemView?.findViewById(R.id.tvPnl)


        override fun bindData(item: ColumnItem) {
            val row = item as? TradesTableRow
            row?.trade?.let {
                // Without a context the method returns early, and all three views keep the text
                // from their previous binding.
                val context: Context = this.context ?: return

                // Any exception from parsing secondaryCode is logged and turned into null, which
                // leaves the date/time line empty.
                val calendar: Calendar? =
                    try {
                        TimeFormatUtils.toLocalCalendar(
                            it.secondaryCode,
                            gmtCalendar
                        )
                    } catch (e: Exception) {
                        CommonUtils2.logError("Could not parse trade time string to local Date object.")
                        null
                    }

                // Inside this block `it` is the TextView, which shadows the trade.
                dateTimeView?.let {
                    val dateAndTimeStr =
                        calendar?.let { cal ->
                            val today = Calendar.getInstance(cal.timeZone)
                            // Today is taken in the parsed calendar's own time zone. A trade from
                            // today shows only the time, such as "14:05". Any other day shows "MMM
                            // dd · time", such as "Mar 05 · 14:05".
                            if (cal[Calendar.YEAR] == today[Calendar.YEAR] &&
                                cal[Calendar.DAY_OF_YEAR] == today[Calendar.DAY_OF_YEAR]) {
                                timeFormat.format(cal.time)
                            } else {
                                dateFormat.format(cal.time) + " · " + timeFormat.format(cal.time)
                            }
                        } ?: ""

                    it.text = dateAndTimeStr
                }

                netAmountView?.text = OrderUiUtils.formatCurrencyText(it.accountAlias,
                    TradeFormatter.formatAsk(it))

                //set pnl
                var showPnl = false

                // The chain stops, and leaves showPnl false, when commissionAmount is null or its
                // formatted text is empty.
                it.commissionAmount
                    ?.let { pnlNumber ->
                        NumberUtils.formatFixed(pnlNumber.toDouble(), 2)
                    }
                    ?.takeIf { text -> StringUtils.isNotEmpty(text) }
                    ?.let { pnlStr ->
                        pnlView?.let { tv ->
                            val pnlColorId = BaseUIUtil.getColorByString(pnlStr, context)
                            // The color is derived from the formatted string itself, not from the
                            // raw number.
                            tv.setTextColor(pnlColorId)
                            tv.text = OrderUiUtils.formatCurrencyText(it.accountAlias, pnlStr, true)
                            showPnl = true
                        }
                    }

                // Visibility is set on every bind, so a recycled cell never keeps a visible value
                // left over from another trade.
                pnlView?.visibility = if (showPnl) View.VISIBLE else View.GONE
            }
        }
    }
}
