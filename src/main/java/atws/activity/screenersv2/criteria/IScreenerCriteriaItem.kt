package atws.activity.screenersv2.criteria

interface IScreenerCriteriaItem {

    enum class ItemType(val id: Int) {
        /**
         * Ids run 0 to 4 in declaration order; a new constant needs the next unused id to stay
         * distinct.
         */
        CRITERIA_TOGGLE(0),
        FILTER_PANEL(1),
        FACTOR_SORT_PANEL(2),
        COMPANY_COUNT(3),
        DIVIDER(4);
    }

    val itemType: ItemType

    val id: String

}
