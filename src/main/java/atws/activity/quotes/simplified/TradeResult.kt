package atws.activity.quotes.simplified

import androidx.recyclerview.widget.DiffUtil
import atws.shared.activity.quotes.simplified.ISimplifiedWatchlistItem

/**
 * Diffing of the simplified watchlist rows: a row keeps its id, and its content is its value.
 */
object TradeResult {
    @JvmField
    val DIFF_CALLBACK: DiffUtil.ItemCallback<ISimplifiedWatchlistItem> = object : DiffUtil.ItemCallback<ISimplifiedWatchlistItem>() {
        override fun areItemsTheSame(oldItem: ISimplifiedWatchlistItem, newItem: ISimplifiedWatchlistItem): Boolean =
            oldItem.id == newItem.id && oldItem.itemType == newItem.itemType

        override fun areContentsTheSame(oldItem: ISimplifiedWatchlistItem, newItem: ISimplifiedWatchlistItem): Boolean =
            oldItem == newItem
    }
}
