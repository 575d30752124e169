/*
 * Data item for the add-criteria panel row, carrying its id and a multi-sort flag.
 */
package atws.activity.screenersv2.eldero.modify

data class AddCriteriaPanelItem(
    override val id: String,
    val isMultiSortEnabled: Boolean
) : IAlbeVikItem {
    override val itemType = IAlbeVikItem.ItemType.ADD_CRITERIA_PANEL
}
