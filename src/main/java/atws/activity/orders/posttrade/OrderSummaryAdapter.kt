/*
 * Shows a list of order summaries in a RecyclerView, one card per OrderSummaryItem. The
 * ListAdapter compares submitted lists with OrderSummaryDiffUtilCallback, creates the same holder
 * type for every position and hands each item to that holder's bind. The holder shows or hides the
 * optional description and directed exchange sections, then rebuilds its rows from the label and
 * value pairs, two pairs per row.
 */
package atws.activity.orders.posttrade

import resources.StringResources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import utils.inflateView

class OrderSummaryAdapter : ListAdapter<OrderSummaryItem, OrderSummaryAdapter.OrderSummaryViewHolder>(OrderSummaryDiffUtilCallback) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderSummaryViewHolder {
        return OrderSummaryViewHolder(parent)
    }

    override fun onBindViewHolder(holder: OrderSummaryViewHolder, position: Int) {
        holder.bind(currentList[position])
    }


    inner class OrderSummaryViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(parent.inflateView(R.layout.order_summary_view_holder)) {

        private val descriptionText: TextView = itemView.findViewById(R.id.tvDescription)
        private val descriptionLineView: View = itemView.findViewById(R.id.descriptionLine)
        private val rowContainer: ViewGroup = itemView.findViewById(R.id.rowHolder)
        private val directedExchangePanel: ViewGroup = itemView.findViewById(R.id.directedExchangePanel)
        private val directedExchangeText: TextView = itemView.findViewById(R.id.directed_exchange_text)

        fun bind(orderSummaryItem: OrderSummaryItem) {
            // The description and its separator line are shown together, and only when
            // topDescription is non-null.
            descriptionText.visibility = if (orderSummaryItem.topDescription == null) View.GONE else View.VISIBLE
            descriptionText.text = orderSummaryItem.topDescription
            descriptionLineView.visibility = if (orderSummaryItem.topDescription == null) View.GONE else View.VISIBLE
            directedExchangePanel.visibility = if (orderSummaryItem.directedExchange == null) View.GONE else View.VISIBLE
            // Text is set only for a non-null exchange; otherwise the panel is already hidden, so
            // leftover text from a recycled item stays out of sight.
            orderSummaryItem.directedExchange?.let {
                directedExchangeText.text = StringResources.getString(R.string.ORDER_WILL_BE_DIRECTLY_ROUTED, it)
            }


            // Holders are recycled, so rows from the previously bound item are cleared first;
            // without this, rows would pile up across binds.
            rowContainer.removeAllViews()

            // Pairs are laid out two per row, e.g. five pairs chunk into sizes 2, 2 and 1, giving
            // three rows whose last binds only its first column.
            orderSummaryItem.labelToValuePairList.chunked(2).forEach { labelToValuePairListPair ->
                val inflater = LayoutInflater.from(itemView.context)
                val doubleColumnRowView: View = inflater.inflate(R.layout.order_summary_double_column_row, null)
                val column1ViewHolder = OrderSummaryColumnHolder(doubleColumnRowView.findViewById(R.id.column1))
                var column2ViewHolder: OrderSummaryColumnHolder? = null
                if (labelToValuePairListPair.size == 2) {
                    column2ViewHolder = OrderSummaryColumnHolder(doubleColumnRowView.findViewById(R.id.column2))
                }
                column1ViewHolder.bind(labelToValuePairListPair[0].first, labelToValuePairListPair[0].second)
                column2ViewHolder?.bind(labelToValuePairListPair[1].first, labelToValuePairListPair[1].second)
                rowContainer.addView(doubleColumnRowView)
            }
        }
    }
}
