package atws.activity.orders.orderconditions

import androidx.recyclerview.widget.DiffUtil

/**
 * Two items are the same row when their ids match, and unchanged when they are equal.
 */
object ConditionItemDiffCallback : DiffUtil.ItemCallback<IConditionItem>() {
    override fun areItemsTheSame(oldItem: IConditionItem, newItem: IConditionItem): Boolean = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: IConditionItem, newItem: IConditionItem): Boolean = oldItem == newItem
}
