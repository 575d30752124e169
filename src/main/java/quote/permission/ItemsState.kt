package quote.permission

import atws.activity.contractdetails.quoteinfopermission.IQuoteInfoPermissionItem

/**
 * The rows of the quote info permission sheet, in display order. Each change makes a new state;
 * only the entries that are list rows (IQuoteInfoPermissionItem) are kept.
 */
data class ItemsState(val items: List<IQuoteInfoPermissionItem>) {
    fun withItems(newItems: List<Any>): ItemsState = copy(items = newItems.filterIsInstance<IQuoteInfoPermissionItem>())
}
