/*
 * Separator row in the criteria list, tied to a filter id and tagged DIVIDER.
 */
package atws.activity.screenersv2.criteria

data class DividerItem(
    override val id: String,
    val filterId: String
) : IScreenerCriteriaItem {

    override val itemType: IScreenerCriteriaItem.ItemType
        get() = IScreenerCriteriaItem.ItemType.DIVIDER
}
