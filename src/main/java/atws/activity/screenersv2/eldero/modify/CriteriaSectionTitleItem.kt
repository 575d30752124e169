/*
 * Data item for a criteria section title row, identified only by its id.
 */
package atws.activity.screenersv2.eldero.modify

data class CriteriaSectionTitleItem(override val id: String) : IAlbeVikItem {
    override val itemType = IAlbeVikItem.ItemType.CRITERIA_SECTION_TITLE
}
