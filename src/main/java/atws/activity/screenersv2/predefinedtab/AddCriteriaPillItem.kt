/*
 * A pill entry carrying only an id that always reports the ADD_CRITERIA item type.
 */
package atws.activity.screenersv2.predefinedtab

data class AddCriteriaPillItem(override val id: String) : IScreenerCriteriaPillItem {
    override val itemType: IScreenerCriteriaPillItem.ItemType
        get() = IScreenerCriteriaPillItem.ItemType.ADD_CRITERIA
}
