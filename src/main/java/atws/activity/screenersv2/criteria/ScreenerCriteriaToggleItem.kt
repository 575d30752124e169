/*
 * List row for a selectable filter toggle, holding its label, optional info description, filter
 * icon state and an optional hmdsColumnId.
 */
package atws.activity.screenersv2.criteria

data class ScreenerCriteriaToggleItem(
    override val id: String,
    val filterId: String,
    val label: String,
    val infoIconDescription: String?,
    val showFilterIcon: Boolean,
    val isFilterIconSelected: Boolean,
    val isSelected: Boolean,
    val hmdsColumnId: Int?
) : IScreenerCriteriaItem {

    override val itemType: IScreenerCriteriaItem.ItemType
        get() = IScreenerCriteriaItem.ItemType.CRITERIA_TOGGLE

}
