package atws.activity.contractdetails.quoteinfopermission

import androidx.recyclerview.widget.DiffUtil

/**
 * Rows of the quote info permission list are the same row when their type and id match, and show
 * the same when they are equal.
 */
object QuoteInfoPermissionDiffCallback : DiffUtil.ItemCallback<IQuoteInfoPermissionItem>() {
    override fun areItemsTheSame(oldItem: IQuoteInfoPermissionItem, newItem: IQuoteInfoPermissionItem): Boolean =
        oldItem.itemType == newItem.itemType && oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: IQuoteInfoPermissionItem, newItem: IQuoteInfoPermissionItem): Boolean =
        oldItem == newItem
}
