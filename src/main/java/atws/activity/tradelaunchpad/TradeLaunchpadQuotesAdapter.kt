/*
 * Shows quote records as a RecyclerView list, one row per record with symbol, exchange, change,
 * last price, a market-data indicator and a tinted background. setRecords replaces the whole list.
 * onRecordUpdated finds the row for an updated record by conidEx and rebinds only that row.
 * Tapping a row asks ContractOpener to open the record's contract, using the subscription's
 * activity and progress state.
 */
package atws.activity.tradelaunchpad

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.contracts.ComboContract
import app.contracts.ContractOpener
import app.logging.StringUtils
import app.quote.QuotePersistentItem
import atws.app.R
import atws.shared.util.BaseUIUtil
import control.Record
import control.RecordListener
import utils.OrderUiUtils
import utils.inflateView

internal class TradeLaunchpadQuotesAdapter(private val subscription: TradeLaunchpadQuotesSubscription) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), RecordListener {

    /**
     * Rows index straight into this list; setRecords swaps in a new list rather than editing this
     * one.
     */
    private var records: List<Record> = emptyList()

    inner class QuoteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Both colors are read from the theme once per holder and reused on every rebind of a
        // recycled row.
        private val normalColor: ColorStateList = BaseUIUtil.getThemeColorStateList(itemView.context, R.attr.colorOnSurface)
        private val dimColor: ColorStateList = BaseUIUtil.getThemeColorStateList(itemView.context, R.attr.colorOnSurfaceTertiary)
        private val symbolView: TextView = itemView.findViewById(R.id.symbol)
        private val exchangeView: TextView = itemView.findViewById(R.id.exchange)
        private val changeView: TextView = itemView.findViewById(R.id.change)
        private val lastPriceView: TextView = itemView.findViewById(R.id.last_price)
        private val indicatorView: ImageView = itemView.findViewById(R.id.mkt_data_indicator)

        fun bind(record: Record) {
            val symbol = OrderUiUtils.getDisplayNameOrFallback(record)
            symbolView.text = symbol
            val exchange = record.exchange()
            exchangeView.text = exchange
            // A blank exchange hides the label with GONE, so the row takes no space for it.
            exchangeView.visibility = if (StringUtils.hasText(exchange)) View.VISIBLE else View.GONE
            lastPriceView.text = TradeLaunchpadFormatter.formatLastPrice(record)
            val mode = BaseUIUtil.getMktDataShowModeForRecord(record, exchange, false)
            // Show modes 5 and 6 dim the last price; every other mode uses the normal color.
            if (mode == 5 || mode == 6) {
                lastPriceView.setTextColor(dimColor)
            } else {
                lastPriceView.setTextColor(normalColor)
            }
            val change = record.change()
            // One show mode value drives the change text, the indicator icon and the background,
            // so all three stay consistent for the row.
            bindChange(changeView, record, mode)
            updateIndicator(mode)
            setItemBackground(mode, change)
            // The listener is set again on each bind, so a recycled row opens the record it shows
            // now and not the one it showed before.
            itemView.setOnClickListener { showOrderDialog(record) }
        }

        private fun updateIndicator(impactType: Int) {
            val resId = BaseUIUtil.getImpactIconResByType(impactType)
            // A resource id of 0 means this mode has no icon, so the indicator is removed from the
            // layout.
            if (resId == 0) {
                indicatorView.visibility = View.GONE
            } else {
                indicatorView.visibility = View.VISIBLE
                indicatorView.setImageResource(resId)
            }
        }

        private fun setItemBackground(impactType: Int, change: String?) {
            // Modes 5 and 6, or an empty change, give the neutral background; otherwise the sign
            // of the change picks negative or positive.
            val backgroundRes = if (impactType == 5 || impactType == 6 || BaseUIUtil.isEmptyValue(change)) {
                R.drawable.bg_quotes_panel_neutral
            } else if (BaseUIUtil.isNegativeValue(change)) {
                R.drawable.bg_quotes_panel_negative
            } else {
                R.drawable.bg_quotes_panel_positive
            }
            itemView.setBackgroundResource(backgroundRes)
        }

        private fun bindChange(textView: TextView, record: Record, impactType: Int) {
            when {
                // Mode 5 is checked first, so the halted text shows even when the change is empty.
                impactType == 5 -> {
                    textView.visibility = View.VISIBLE
                    textView.setText(R.string.HALTED_C)
                    textView.setTextColor(dimColor)
                }
                BaseUIUtil.isEmptyValue(record.change()) -> {
                    // INVISIBLE rather than GONE keeps the column's space, so the row keeps its
                    // layout when no change is present.
                    textView.visibility = View.INVISIBLE
                }
                else -> {
                    textView.visibility = View.VISIBLE
                    textView.text = TradeLaunchpadFormatter.formatSignedChange(record)
                    if (impactType == 6) {
                        textView.setTextColor(dimColor)
                    } else {
                        textView.setTextColor(BaseUIUtil.getChangeColor(record.change(), textView.context))
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuoteViewHolder {
        return QuoteViewHolder(parent.inflateView(R.layout.tws_trade_launchpad_quotes_item))
    }

    fun setRecords(records: List<Record>) {
        this.records = records
        notifyDataSetChanged()
    }

    override fun onRecordUpdated(record: Record) {
        // Rows are matched by conidEx, not by object identity. Only the first match is refreshed,
        // and updates for records not in the list are ignored.
        val position = records.indexOfFirst { StringUtils.areEqual(it.conidEx(), record.conidEx()) }
        if (position != -1) {
            notifyItemChanged(position)
        }
    }

    override fun getItemCount(): Int = records.size

    private fun showOrderDialog(record: Record) {
        val opener = ContractOpener()
        val activity = subscription.activity
        // If the host is not a FragmentActivity, the tap opens nothing.
        if (activity is FragmentActivity) {
            val details = QuotePersistentItem.Builder(record.conidEx())
                .setSecType(record.secType())
                .originator("TradeLaunchpad")
            opener.openRequest(subscription.ProgressState(), activity, details)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever builds QuoteViewHolder.
        bindItem(holder as QuoteViewHolder, position)
    }

    fun bindItem(holder: QuoteViewHolder, position: Int) {
        holder.bind(records[position])
    }
}
