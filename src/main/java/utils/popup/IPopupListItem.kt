package utils.popup

/**
 * id must be unique among the items of one list.
 */
interface IPopupListItem {
    /**
     * Type of the item. Each type carries its own integer id; keep the ids distinct when adding
     * types.
     */
    enum class ItemType(val id: Int) {
        GENERAL(0),
        ICONLESS(1)
    }

    /**
     * Unique value of the item.
     */
    val id: String

    /**
     * Type of the item.
     */
    fun getItemType(): ItemType
}
