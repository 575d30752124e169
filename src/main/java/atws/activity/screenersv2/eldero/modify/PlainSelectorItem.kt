/*
 * Describes a selector row showing an icon, a label and a value; when the row is tapped,
 * AlbeVikAdapter reports its id through onItemClicked.
 */
package atws.activity.screenersv2.eldero.modify

import androidx.annotation.DrawableRes
import atws.activity.screenersv2.eldero.modify.IAlbeVikItem.ItemType
import atws.activity.screenersv2.eldero.modify.IAlbeVikItem.ItemType.PLAIN_SELECTOR_ITEM

internal data class PlainSelectorItem(
    override val id: String,
    @DrawableRes val iconResId: Int,
    val label: String,
    val value: String,
) : IAlbeVikItem {

    override val itemType: ItemType get() = PLAIN_SELECTOR_ITEM
}
