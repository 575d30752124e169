/*
 * Describes a selector row whose value area, depending on isPopupMenuAction, either opens a popup
 * of key and label values or reports a click.
 */
package atws.activity.screenersv2.eldero.modify

import androidx.annotation.DrawableRes
import atws.activity.screenersv2.eldero.modify.IAlbeVikItem.ItemType
import atws.activity.screenersv2.eldero.modify.IAlbeVikItem.ItemType.SELECTOR_ITEM

internal data class SelectorItem(
    override val id: String,
    @DrawableRes val iconResId: Int,
    val label: String,
    val currentValue: String,
    val isPopupMenuAction: Boolean,
) : IAlbeVikItem {

    override val itemType: ItemType get() = SELECTOR_ITEM
}
