/*
 * Defines the portfolio table column for time value as a percentage, using the percent cell view.
 * It reads text from a Position or a Record and subscribes to one market-data field. Its cells set
 * an accessibility description while formatting each row. The regular and summary factories differ
 * in id and default setup.
 */
package portfolio.columns;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.Record;

import app.impact.icons.MarketDataField;

import portfolio.Position;

import app.resources.ColorRes;
import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

public class TimeValuePercentColumn extends PortfolioColumn {

    public static final int TITLE_ID = StringResources.getColor(ColorRes.time_value_percent_column);
    /**
     * Both title values come from the same colour resource, so the regular and summary variants
     * get the same value.
     */
    public static final int PP_TITLE_ID = StringResources.getColor(ColorRes.time_value_percent_column);

    public TimeValuePercentColumn(String id, int titleId) {
        super(id, titleId, ViewIds.percent_cell, new String[] {StringResources.getString(StringIds.time_value_percent_header)});
    }

    @Override
    public String getTitle() {
        return StringResources.getString(StringIds.time_value_percent_title);
    }

    @Override
    public CellHolder createHolder(View root) {
        return new CellHolder(root, getLayoutId(), getColumnIndex()) {

            @Override
            public String getText(Position rowObject) {
                String value = TimeValuePercentColumn.this.formatValue(rowObject);
                // Runs on every text request, so the description tracks the latest formatted
                // value.
                BaseUIUtil.setContentDescriptionByMode(root, value, "PORTFOLIO_TIME_VALUE_COLUMN");
                return value;
            }
        };
    }

    @Override
    public String getDisplayValue(Position source) {
        return source.getTimeValueText();
    }

    @Override
    public String getRecordValue(Record source) {
        return source.getTimeValuePercent();
    }


    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.tag95};
    }

    public static atws.shared.ui.table.TableColumn createColumn() {
        return atws.shared.ui.table.TableColumn.initDefaults(new TimeValuePercentColumn("p.time.val.pct", TITLE_ID));
    }

    public static atws.shared.ui.table.TableColumn createSummaryColumn() {
        return atws.shared.ui.table.TableColumn.initSortDefaults(new TimeValuePercentColumn("pp.time.val.pct", PP_TITLE_ID));
    }
}
