package atws.activity.tradelaunchpad

import androidx.recyclerview.widget.DiffUtil

object TradePageCounterDiffCallback : DiffUtil.ItemCallback<TradePageCounterColumn>() {
    override fun areContentsTheSame(oldItem: TradePageCounterColumn, newItem: TradePageCounterColumn): Boolean {
        return when {
            // Contents are compared with equals only when both items are the same subtype. Mixed
            // types never match.
            oldItem is TradePageCounterRow && newItem is TradePageCounterRow -> oldItem == newItem
            oldItem is SeparatorColumn && newItem is SeparatorColumn -> oldItem == newItem
            else -> false
        }
    }

    override fun areItemsTheSame(oldItem: TradePageCounterColumn, newItem: TradePageCounterColumn): Boolean {
        // Matching typeId is not enough. Name or columnId must also match, and a row is never the
        // same item as a separator.
        return oldItem.typeId == newItem.typeId &&
                when {
                    oldItem is TradePageCounterRow && newItem is TradePageCounterRow -> oldItem.name == newItem.name
                    oldItem is SeparatorColumn && newItem is SeparatorColumn -> oldItem.columnId == newItem.columnId
                    else -> false
                }
    }
}
