package atws.activity.orders.pendingOcaOrderList

/**
 * One row of the pending OCA order list: the header, an order, or the footer.
 */
interface IPendingOcaOrderItem {

    val id: String

    fun getItemType(): ItemType

    /**
     * Row kinds in the pending OCA order list, each with a fixed int id: OCA_ORDER 0, HEADER 1,
     * FOOTER 2.
     */
    enum class ItemType(val id: Int) {
        OCA_ORDER(0),
        HEADER(1),
        FOOTER(2);

        companion object {
            fun fromId(id: Int): ItemType = entries.first { it.id == id }
        }
    }
}
