/*
 * Data item for a filter toggle row whose selection is either INDUSTRY or THEME.
 */
package atws.activity.screenersv2.eldero.modify

data class FilterToggleItem(
    override val id: String,
    val selection: FilterToggleItem.Selection
) :
    IAlbeVikItem {
    override val itemType =
        IAlbeVikItem.ItemType.FILTER_TOGGLE_ITEM

    enum class Selection {
        INDUSTRY,
        THEME
    }
}
