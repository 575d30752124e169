/*
 * Rank cell carrying an integer rank and an optional alert event; it reports the rank item type.
 */
package atws.shared.ui.recyclertable.celladapter

import table.AlertEvent

data class RankCell(

    val id: String,

    val rank: Int,

    val colorRankDataHolder: AlertEvent?

) : ITableCell {

    override fun getItemType(): ITableCell.ItemType {
         return ITableCell.ItemType.RANK
    }
}
