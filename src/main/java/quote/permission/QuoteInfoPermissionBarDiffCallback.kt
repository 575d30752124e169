package quote.permission

import androidx.recyclerview.widget.DiffUtil

/**
 * Icons of the permission bar are the same icon when their ids match, and show the same when
 * they are equal.
 */
object QuoteInfoPermissionBarDiffCallback : DiffUtil.ItemCallback<QuoteInfoPermissionBarItem>() {
    override fun areItemsTheSame(oldItem: QuoteInfoPermissionBarItem, newItem: QuoteInfoPermissionBarItem): Boolean =
        oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: QuoteInfoPermissionBarItem, newItem: QuoteInfoPermissionBarItem): Boolean =
        oldItem == newItem
}
