package atws.activity.screenersv2.eldero.modify

interface IAlbeVikItem {

    enum class ItemType(val id: Int) {
        /**
         * Ids run 0 to 6 in declaration order; a new item type needs the next unused id to stay
         * distinct.
         */
        SELECTOR_ITEM(0),
        ADD_CRITERIA_PANEL(1),
        CRITERIA_SECTION_TITLE(2),
        SCREENER_NAME_EDITOR(3),
        PLAIN_SELECTOR_ITEM(4),
        FILTER_TOGGLE_ITEM(5),
        THEME_NEW_LABEL(6);
    }

    val itemType: ItemType

    val id: String
}
