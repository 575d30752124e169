/*
 * Defines the portfolio table column for market value. It reads text from a Position or a Record,
 * subscribes to one market-data field, and builds cells that set an accessibility description as
 * they format each row. The title comes from LocalizedStrings rather than from the header resource
 * the constructor uses. Factories build the regular and summary variants, and the summary variant
 * gets sort defaults.
 */
package portfolio.columns;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.Record;

import app.strings.LocalizedStrings;

import app.impact.icons.MarketDataField;

import portfolio.Position;

import app.resources.ColorRes;
import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

public class MarketValueColumn extends PortfolioColumn {
    /**
     * Colour-resource values used as the title argument of the regular and summary factories.
     */
    public static final int TITLE_ID = StringResources.getColor(ColorRes.market_value_column);
    public static final int PP_TITLE_ID = StringResources.getColor(ColorRes.market_value_summary_column);

    public MarketValueColumn(String id, int titleId) {
        super(id, titleId, ViewIds.value_cell, new String[] {StringResources.getString(StringIds.market_value_header)});
    }

    @Override
    public String getTitle() {
        return LocalizedStrings.get(LocalizedStrings.MARKET_VALUE);
    }

    @Override
    public CellHolder createHolder(View root) {
        return new CellHolder(root, getLayoutId(), getColumnIndex()) {

            @Override
            public String getText(Position rowObject) {
                String value = MarketValueColumn.this.formatValue(rowObject);
                // Setting the content description is a side effect of every text request, tagged
                // with this column's name.
                BaseUIUtil.setContentDescriptionByMode(root, value, "MARKET_VALUE_COLUMN");
                return value;
            }
        };
    }

    @Override
    public String getDisplayValue(Position source) {
        return source.getUnderlying();
    }

    @Override
    public String getRecordValue(Record source) {
        return source.getMarketValue();
    }


    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.tag11};
    }

    public static atws.shared.ui.table.TableColumn createColumn() {
        return atws.shared.ui.table.TableColumn.initDefaults(new MarketValueColumn("p.mkt.val", TITLE_ID));
    }

    public static atws.shared.ui.table.TableColumn createSummaryColumn() {
        return atws.shared.ui.table.TableColumn.initSortDefaults(new MarketValueColumn("pp.mkt.val", PP_TITLE_ID));
    }
}
