/*
 * Holds the state of the screener name row: the text, the length cap applied as both counter and
 * input filter, and whether to show the blank-name error.
 */
package atws.activity.screenersv2.eldero.modify

import atws.activity.screenersv2.eldero.modify.IAlbeVikItem.ItemType
import atws.activity.screenersv2.eldero.modify.IAlbeVikItem.ItemType.SCREENER_NAME_EDITOR

internal data class ScreenerNameEditorItem(
    override val id: String,
    var name: String,
    val maxLength: Int,
    var isBlankInputError: Boolean,
) : IAlbeVikItem {

    override val itemType: ItemType get() = SCREENER_NAME_EDITOR
}
