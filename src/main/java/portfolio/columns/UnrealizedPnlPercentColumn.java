/*
 * Defines the portfolio table column for unrealized P&L as a percentage, using the percent cell
 * view. Both value sources go through StringUtils.formatPercent: a Position's unrealized P&L and a
 * Record's unrealized P&L percent. Cells treat Integer.MAX_VALUE from getRawValue as absent. The
 * value then falls back to the base default and the colour to one chosen from the text; any other
 * raw value is returned for both.
 */
package portfolio.columns;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import app.logging.StringUtils;

import control.Record;

import app.impact.icons.MarketDataField;

import app.model.ColumnItem;

import portfolio.Position;

import app.resources.ColorRes;
import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

public class UnrealizedPnlPercentColumn extends PortfolioColumn {

    public static final int TITLE_ID = StringResources.getColor(ColorRes.unrealized_pnl_percent_column);
    public static final int PP_TITLE_ID = StringResources.getColor(ColorRes.unrealized_pnl_percent_summary_column);

    public UnrealizedPnlPercentColumn(String id, int titleId) {
        super(id, titleId, ViewIds.percent_cell, new String[]{StringResources.getString(StringIds.unrealized_pnl_percent_header)});
    }

    @Override
    public String getTitle() {
        return StringResources.getString(StringIds.unrealized_pnl_percent_title);
    }

    @Override
    public CellHolder createHolder(View root) {
        return new CellHolder(root, getLayoutId(), getColumnIndex()) {

            @Override
            public int getValueOrDefault(ColumnItem item, int flag) {
                int value = getRawValue(item);
                // Example: a raw value of -5 is returned directly, while MAX_VALUE defers to the
                // base class with the same flag.
                return value == Integer.MAX_VALUE ? super.getValueOrDefault(item, flag) : value;
            }

            @Override
            public String getText(Position rowObject) {
                String value = UnrealizedPnlPercentColumn.this.formatValue(rowObject);
                // Runs on each text request and tags the root view with the formatted percentage.
                BaseUIUtil.setContentDescriptionByMode(root, value, "UNREALIZED_PNL_COLUMN");
                return value;
            }

            @Override
            public int getTextColor(ColumnItem item) {
                int value = getRawValue(item);
                // A real raw value is itself the colour; only the sentinel makes the colour depend
                // on the displayed string.
                return value == Integer.MAX_VALUE ? BaseUIUtil.getColorByString(getValueText(item), getContext()) : value;
            }

        };
    }

    @Override
    public String getDisplayValue(Position source) {
        return StringUtils.formatPercent(source.getUnrealizedPnl());
    }

    @Override
    public String getRecordValue(Record source) {
        return StringUtils.formatPercent(source.getUnrealizedPnlPercent());
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.tag57};
    }

    public static atws.shared.ui.table.TableColumn createColumn() {
        return atws.shared.ui.table.TableColumn.initDefaults(new UnrealizedPnlPercentColumn("p.urlzd.pnl.perc", TITLE_ID));
    }

    public static atws.shared.ui.table.TableColumn createSummaryColumn() {
        return atws.shared.ui.table.TableColumn.initSortDefaults(new UnrealizedPnlPercentColumn("pp.urlzd.pnl.perc", PP_TITLE_ID));
    }
}
