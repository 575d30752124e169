/*
 * Defines the portfolio table column for realized P&L and also acts as a field-ids provider. Its
 * cells treat Integer.MAX_VALUE from getRawValue as "no raw value". In that case the value falls
 * back to the base default and the colour to one chosen from the text; otherwise the raw value is
 * returned for both. Regular and summary variants come from the two factories.
 */
package portfolio.columns;

import android.view.View;

import atws.shared.ui.table.FieldIdsProvider;
import atws.shared.util.BaseUIUtil;

import control.Record;

import app.impact.icons.MarketDataField;

import app.model.ColumnItem;

import portfolio.Position;

import app.resources.ColorRes;
import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

public class RealizedPnlColumn extends PortfolioColumn implements FieldIdsProvider {

    public static final int TITLE_ID = StringResources.getColor(ColorRes.realized_pnl_column);
    public static final int PP_TITLE_ID = StringResources.getColor(ColorRes.realized_pnl_summary_column);

    public RealizedPnlColumn(String id, int titleId) {
        super(id, titleId, ViewIds.value_cell, new String[]{StringResources.getString(StringIds.realized_pnl_header)});
    }

    @Override
    public String getTitle() {
        return StringResources.getString(StringIds.realized_pnl_title);
    }
    
    @Override
    public CellHolder createHolder(View root) {
        return new CellHolder(root, getLayoutId(), getColumnIndex()) {

            @Override
            public int getValueOrDefault(ColumnItem item, int flag) {
                int value = getRawValue(item);
                // Example: a raw value of 42 is returned as is, while MAX_VALUE defers to the base
                // class with the same flag.
                return value == Integer.MAX_VALUE ? super.getValueOrDefault(item, flag) : value;
            }
            
            @Override
            public String getText(Position pos) {
                String value = RealizedPnlColumn.this.formatValue(pos);
                BaseUIUtil.setContentDescriptionByMode(root, value, "REALIZED_PNL_COLUMN");
                return value;
            }
            
            @Override
            public int getTextColor(ColumnItem item) {
                int value = getRawValue(item);
                // With a real raw value the integer itself is returned as the colour; only the
                // sentinel triggers the text-based lookup.
                return value == Integer.MAX_VALUE ? BaseUIUtil.getColorByString(getValueText(item), getContext()) : value;
            }
        };
    }

    @Override
    public String getDisplayValue(Position source) {
        return source.getRealizedPnlText();
    }

    @Override
    public String getRecordValue(Record source) {
        return source.getRealizedPnl();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.tag56};
    }

    @Override
    public String getHeaderName() {
        // Header text is the same string resource the constructor uses for the header array.
        return StringResources.getString(StringIds.realized_pnl_header);
    }

    public static atws.shared.ui.table.TableColumn createColumn() {
        return atws.shared.ui.table.TableColumn.initDefaults(new RealizedPnlColumn("p.rlz.pnl", TITLE_ID));
    }

    public static atws.shared.ui.table.TableColumn createSummaryColumn() {
        return atws.shared.ui.table.TableColumn.initSortDefaults(new RealizedPnlColumn("pp.rlz.pnl", PP_TITLE_ID));
    }
}
