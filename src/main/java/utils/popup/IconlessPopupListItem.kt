/*
 * Text-only popup row whose mutable isSelected flag the adapter mirrors onto the row view.
 */
package utils.popup

import utils.popup.IPopupListItem.ItemType

data class IconlessPopupListItem(
    override val id: String,
    val label: String,
    var isSelected: Boolean
) : IPopupListItem {
    override fun getItemType(): ItemType = ItemType.ICONLESS
}
