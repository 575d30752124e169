package atws.activity.trades.unlimited

import androidx.recyclerview.widget.DiffUtil

/**
 * Identifies the account a group of trades belongs to when the list is grouped by account.
 */
data class AccountKey(val accountId: String) {

    companion object {
        /**
         * Rows of the trades list are the same item when they have the same type and id; their
         * contents are compared by data-class equality.
         */
        @JvmField
        val DIFF_CALLBACK: DiffUtil.ItemCallback<IUnlimitedTradeItem> = object : DiffUtil.ItemCallback<IUnlimitedTradeItem>() {
            override fun areItemsTheSame(oldItem: IUnlimitedTradeItem, newItem: IUnlimitedTradeItem): Boolean =
                oldItem.itemType == newItem.itemType && oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: IUnlimitedTradeItem, newItem: IUnlimitedTradeItem): Boolean =
                oldItem == newItem
        }
    }
}
