/*
 * Shows a list of TradePageCounterColumn items in a RecyclerView, each as either a clickable
 * counter cell or a plain separator cell. getItemViewType hands the item's typeId to
 * onCreateViewHolder, which turns it into a CounterHolder or a SeparatorHolder. onBindViewHolder
 * then passes the cell to bindHolder, which fills in only counter cells. A click on a counter
 * reports the type of the row last bound to that cell to the presenter. With a null presenter the
 * click does nothing.
 */
package atws.activity.tradelaunchpad

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import atws.app.R

import utils.inflateView

class TradePageCounterAdapter(private val presenter: TradePageCounterListener?) : ListAdapter<TradePageCounterColumn, RecyclerView.ViewHolder>(TradePageCounterDiffCallback) {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder as TradePageCounterHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TradePageCounterHolder =
            when {
                // The presenter's method is bound as a function reference once, when the holder is
                // created. A null presenter is replaced by a no-op lambda, so the holder never has
                // to check for null.
                viewType == TradePageCounterColumn.Type.TradePageCounter.id -> CounterHolder(parent, presenter?.let { it::onPageCounterTypeSelected } ?: { _ -> })
                viewType == TradePageCounterColumn.Type.Separator.id -> SeparatorHolder(parent)
                else -> SeparatorHolder(
                        parent) // otherwise, a default value
            }

    /**
     * This id decides which holder class a row gets, so every typeId must equal one of the Type
     * ids for its row to be shown as a counter.
     */
    override fun getItemViewType(position: Int): Int = getItem(position).typeId


    fun bindHolder(holder: TradePageCounterHolder, position: Int) {
        // getItem reads from the list most recently submitted to the ListAdapter, so position must
        // be valid for that list.
        val item = getItem(position)
        if (holder is CounterHolder) {
            // This cast assumes any item bound to a CounterHolder is a TradePageCounterRow. Separator
            // holders bind nothing.
            holder.bindItem(item as TradePageCounterRow)
        }
    }

    /**
     * Subclasses only choose a layout; the inflated view becomes itemView for RecyclerView.
     */
    abstract class TradePageCounterHolder(parent: ViewGroup, layoutId: Int)
        : RecyclerView.ViewHolder(parent.inflateView(layoutId))

    class SeparatorHolder(parent: ViewGroup): TradePageCounterHolder(parent, R.layout.trade_page_counter_item_separator)

    class CounterHolder(
            parent: ViewGroup,
            onTradePageCounterClicked: (TradePageCounterType) -> Unit)
        : TradePageCounterHolder(parent, R.layout.trade_page_counter_item_counter) {

        /**
         * Stays null until the first bindItem, so a click before binding is ignored. Each rebind
         * overwrites it, so a recycled cell reports its current row rather than an earlier one.
         */
        private var selectedType: TradePageCounterType? = null

        private val inlineContainer: ViewGroup = itemView.findViewById(R.id.tradePageCounterContainerInline)
        private val inlineCount: TextView = itemView.findViewById(R.id.tvCountInline)
        private val inlineName: TextView = itemView.findViewById(R.id.tvNameInline)

        private val stackedContainer: ViewGroup = itemView.findViewById(R.id.tradePageCounterContainerStacked)
        private val stackedCount: TextView = itemView.findViewById(R.id.tvCountStacked)
        private val stackedName: TextView = itemView.findViewById(R.id.tvNameStacked)

        init {
            // Both containers share one listener because only one of them is visible at a time.
            inlineContainer.setOnClickListener { selectedType?.let(onTradePageCounterClicked) }
            stackedContainer.setOnClickListener { selectedType?.let(onTradePageCounterClicked) }
        }

        fun bindItem(item: TradePageCounterRow) {
            // The other container is set to GONE rather than INVISIBLE, so it takes no space. Both
            // are set on every bind because recycled cells may arrive in either state.
            if (item.inline) {
                inlineContainer.visibility = View.VISIBLE
                stackedContainer.visibility = View.GONE
                setTexts(inlineCount, inlineName, item)
            } else {
                stackedContainer.visibility = View.VISIBLE
                inlineContainer.visibility = View.GONE
                setTexts(stackedCount, stackedName, item)
            }
            selectedType = item.type
        }

        fun setTexts(countView: TextView, nameView: TextView, row: TradePageCounterRow) {
            countView.text = row.countStr
            nameView.text = row.name
        }
    }
}
