package atws.shared.ui.recyclertable.celladapter

import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import app.resources.ColorIds
import app.table.TableCellData
import atws.app.R
import atws.shared.util.BaseUIUtil
import contract.Tick
import control.Record
import tablecell.TableCellValue

/**
 * Value cell with a ticker icon beside the text: the direction of the last price tick, or the
 * frozen mark when the market data is frozen. Without a ticker type the cell shows the text alone.
 */
data class DefaultTableCellWithTicker(
    val id: String,
    val tickerType: TickerType?,
    val defaultTableCellData: TableCellData
) : ITableCell {
    constructor(id: String, tickerType: TickerType?, value: TableCellValue) : this(id, tickerType, value.toCellData())

    override fun getItemType(): ITableCell.ItemType = ITableCell.ItemType.DEFAULT_WITH_TICKER

    enum class TickerType(@DrawableRes val imageResId: Int, @AttrRes val colorAttr: Int) {
        UP(R.drawable.ic_tick_up, ColorIds.upTickColor),
        DOWN(R.drawable.ic_tick_down, ColorIds.downTickColor),
        FROZEN(R.drawable.md_frozen, ColorIds.frozen_fg);

        companion object {
            /**
             * The ticker of a record's cell: none for an empty value, FROZEN for frozen market
             * data, else the direction of the record's last tick (none when it has not moved).
             */
            fun fromRecord(record: Record?, text: String?): TickerType? {
                if (record == null || text.isNullOrBlank()) {
                    return null
                }
                if (BaseUIUtil.getMktDataShowModeForRecord(record, null, false) == BaseUIUtil.SHOW_MODE_FROZEN) {
                    return FROZEN
                }
                return when (Tick.tickByDirection(record.revision)) {
                    Tick.UP -> UP
                    Tick.DOWN -> DOWN
                    else -> null
                }
            }
        }
    }
}
