/*
 * Supplies the symbol column of a related-positions table. Each cell shows the row's description,
 * followed either by a formatted P&L built from a snapshot of the row's record or, when the record
 * has no position, by a bracketed closed label in secondary text color. The market data fields the
 * column needs are listed once and handed out through getFieldIds. The cell layout comes from
 * getLayoutId, which subclasses may override.
 */
package app.melrovia

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import app.impact.icons.MarketDataField
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails.ContractDetailsPositionRow
import atws.activity.contractdetails.PartitionAllocationUtils
import atws.activity.contractdetails2.RelatedPosTextColumn
import atws.activity.contractdetails2.RelatedPositionRow
import atws.activity.contractdetails4.BottomSheetToHeaderView
import atws.app.R
import atws.shared.persistent.ConfigStorage
import atws.shared.util.BaseUIUtil
import align.Alignment
import portfolio.PositionUtils
import resources.StringResources

open class MelroViaSymbolColumn : RelatedPosTextColumn(
    "rp.sy",
    100,
    Gravity.START,
    ""
) {
    /**
     * Market data fields requested for this column; getFieldIds returns this same array instance
     * each time.
     */
    @JvmField
    val columnIds: Array<Int> = arrayOf(
        MarketDataField.tag14,
        MarketDataField.tag18,
        MarketDataField.tag15,
        MarketDataField.tag16,
        MarketDataField.tag51,
        MarketDataField.tag54,
        MarketDataField.tag228,
        MarketDataField.tag162,
        MarketDataField.tag10,
        MarketDataField.tag565,
        MarketDataField.tag670,
        MarketDataField.tag673,
        MarketDataField.tag674
    )

    init {
        // The layout id is read from the overridable getLayoutId while the object is being
        // constructed, so a subclass override decides which cell layout is used.
        state = getLayoutId()
        extraFlags = R.id.TEXT
        sortMode = R.layout.table_header_cell
        colorRule = Alignment.DEFAULT
    }

    override fun getLabel() = "SYMBOL"

    override fun getCellText(melroViaTableRow: RelatedPositionRow, context: Context): CharSequence {
        val record = melroViaTableRow.record
        val instrumentName: CharSequence = melroViaTableRow.getDescription(context)
        // Rows with a position get the description, a space and the P&L text joined with
        // TextUtils.concat, which keeps any spans in the parts; rows without a position get a
        // plain interpolated string.
        return if (record.hasPosition()) {
            // The snapshot gets an empty description whenever the stored config hides symbols, and
            // the record's own description otherwise.
            TextUtils.concat(
                instrumentName,
                " ",
                BottomSheetToHeaderView.formatPnl(
                    BottomSheetToHeaderViewModel.ContractSnapshot(
                        record,
                        ContractDetailsPositionRow.getPositionLabel(record),
                        true,
                        PositionUtils.hasValidQuantity(record),
                        PositionUtils.isChartEligible(record),
                        PartitionAllocationUtils.hasEligiblePartitions(record),
                        BaseUIUtil.getMktDataShowModeForRecord(record, record.symbol, false),
                        if (ConfigStorage.instance.isSymbolHidden) "" else record.description,
                        record.isActive,
                        record.sortOrder,
                        record.accountId
                    ),
                    context,
                    true
                )
            )
        } else {
            "${instrumentName} [${StringResources.string(R.string.CLOSED)}]"
        }
    }

    override fun getCellTextColor(melroViaTableRow: RelatedPositionRow, context: Context): Int? {
        val record = melroViaTableRow.record
        // Closed rows fall back to the theme's secondary text color, while rows with a position
        // keep the parent column's color.
        return if (record.hasPosition()) {
            super.getCellTextColor(melroViaTableRow, context)
        } else {
            BaseUIUtil.getThemeColor(context, R.attr.secondary_text)
        }
    }

    override fun getFieldIds(): Array<Int> = columnIds

    open fun getLayoutId(): Int {
        return R.layout.cd4_related_positions_symbol_text_cell
    }
}
