/*
 * Marks a row with a fixed label; the adapter binds no data to it and gives it a negative bottom
 * spacing.
 */
package atws.activity.screenersv2.eldero.modify

import atws.activity.screenersv2.eldero.modify.IAlbeVikItem.ItemType
import atws.activity.screenersv2.eldero.modify.IAlbeVikItem.ItemType.THEME_NEW_LABEL

internal data class ThemeNewLabelItem(override val id: String) : IAlbeVikItem {

    override val itemType: ItemType get() = THEME_NEW_LABEL
}
