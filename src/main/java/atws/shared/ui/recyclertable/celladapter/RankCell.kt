package atws.shared.ui.recyclertable.celladapter

import table.AlertEvent

/**
 * Cell for the rank column; the alert data may be null.
 */
data class RankCell(

    val id: String,

    val rank: Int,

    val colorRankDataHolder: AlertEvent?

) : ITableCell {

    override val itemType: ITableCell.ItemType get() {
         return ITableCell.ItemType.RANK
    }
}
