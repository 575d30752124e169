/*
 * Defines the realized PnL column, with width chosen by the positive flag and text from
 * Record.getRealizedPnl over one market-data field. Its StringColumnBase cell reads the column
 * value in getRecordText and adds a content description to the superclass text in getValueText.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import align.Alignment;

import control.MarketDataEntry;
import control.Record;

import app.impact.icons.MarketDataField;

import app.resources.ColorRes;
import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

public class RealizedPnlColumn extends BaseColumn2 {

    /**
     * The constructor uses positiveWidth when given true and negativeWidth otherwise; the factory
     * always passes true.
     */
    public static final int positiveWidth = StringResources.getInteger(ColorRes.realizedPnlPositiveWidth);
    public static final int negativeWidth = StringResources.getInteger(ColorRes.realizedPnlNegativeWidth);

    public static TableColumn createRealizedPnlColumn() {
        return TableColumn.withDefaults(new RealizedPnlColumn(true), Alignment.DEFAULT);
    }

    public RealizedPnlColumn(final boolean positive) {
        super("q.rlz.pnl", positive ? positiveWidth : negativeWidth, 5, ViewIds.signedColumnText,
                new String[]{StringResources.getString(StringIds.realizedPnl)});
    }

    @Override
    public String getTitle() {
        return StringResources.getString(StringIds.realizedPnlTitle);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.tag56};
    }

    @Override
    public String getValueText(final MarketDataEntry record) {
        return ((Record) record).getRealizedPnl();
    }

    @Override
    public ColumnRenderer createCellView(final View view) {
        // A non-positive cell view id falls back to the realized PnL text view.
        int w = getCellViewId();
        if (w <= 0) {
            w = ViewIds.realizedPnlText;
        }
        return new StringColumnBase(view, w, getWidthPercent()) {
            @Override
            public String getValueText(final MarketDataEntry record) {
                final String text = super.getValueText(record);
                BaseUIUtil.setContentDescriptionByMode(view, text, "REALIZED_PNL_COLUMN");
                return text;
            }

            @Override
            public String getRecordText(final Record record) {
                return RealizedPnlColumn.this.getValueText(record);
            }
        };
    }
}
