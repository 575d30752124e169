package atws.activity.orders.posttrade

import androidx.recyclerview.widget.DiffUtil

/**
 * Rows of the order summary are the same row when their ids match; a data class compares all its
 * fields for the contents.
 */
object OrderSummaryDiffUtilCallback : DiffUtil.ItemCallback<OrderSummaryItem>() {
    override fun areItemsTheSame(oldItem: OrderSummaryItem, newItem: OrderSummaryItem): Boolean = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: OrderSummaryItem, newItem: OrderSummaryItem): Boolean = oldItem == newItem
}
