/*
 * Cell holding a symbol and exchange pair with display rules and an optional alert event; it
 * reports the symbol-exchange item type.
 */
package atws.shared.ui.recyclertable.celladapter

import table.AlertEvent

data class SymbolExchangeTableCell(

    val id: String,

    val symbol: String,

    val exchange: String,

    val uiDisplayRules: UiDisplayRules,

    val colorRankDataHolder: AlertEvent?

): ITableCell {

    override fun getItemType(): ITableCell.ItemType {
        return ITableCell.ItemType.SYMBOL_EXCHANGE
    }
}
