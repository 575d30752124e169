/*
 * Image cell with an optional server icon id, display rules and an optional alert event; it
 * reports the image item type.
 */
package atws.shared.ui.recyclertable.celladapter

import table.AlertEvent

data class ImageTableCell(

    val id: String,

    val serverIconId: String?,

    val uiDisplayRules: UiDisplayRules,

    val colorRankDataHolder: AlertEvent?

): ITableCell {

    override fun getItemType(): ITableCell.ItemType {
        return ITableCell.ItemType.IMAGE
    }
}
