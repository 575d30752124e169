package atws.activity.screenersv2

interface IScreenerPagerItem {

    enum class ItemType(val id: Int) {
        /**
         * Ids are fixed per constant and equal the declaration order; reordering constants leaves
         * getId() values unchanged.
         */
        SAVED_SELVETRO(0),
        SCREENER_LIST(1);
    }

    val itemType: ItemType

    val name: String
}
