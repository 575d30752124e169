package quote.permission

/**
 * The rows of the quote info permission sheet, in display order. Each change makes a new state.
 */
data class ItemsState(val items: List<Any>) {
    fun withItems(newItems: List<Any>): ItemsState = copy(items = newItems)
}
