/*
 * Defines the portfolio table column for the ask price. The table gets a Position's text from
 * getDisplayValue and a Record's text from getRecordValue, and it subscribes to the market-data
 * fields listed by getFieldIds. The cell holder formats each row, sets its accessibility
 * description and pads decimals before the shared styling runs. Two factories build the regular
 * and summary variants, which differ in id, title value and default setup.
 */
package portfolio.columns;

import android.view.View;
import android.widget.TextView;

import atws.shared.ui.table.BaseCell;
import atws.shared.ui.table.ColumnDrawHelper;
import atws.shared.util.BaseUIUtil;

import control.Record;

import app.impact.icons.MarketDataField;

import app.model.ColumnItem;

import portfolio.Position;

import app.resources.ColorRes;
import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

public class AskColumn extends PortfolioColumn {

    /**
     * The value comes from StringResources.getColor on a column colour resource and is passed as
     * the titleId argument.
     */
    public static final int TITLE_ID = StringResources.getColor(ColorRes.default_column);
    public static final int PP_TITLE_ID = StringResources.getColor(ColorRes.default_summary_column);

    public AskColumn(String id, int titleId) {
        super(id, titleId, ViewIds.value_cell, new String[] {StringResources.getString(StringIds.ask_header)});
        // Every instance gets the default table setup here, so createColumn applies it a second
        // time and createSummaryColumn adds sort defaults on top.
        atws.shared.ui.table.TableColumn.initDefaults(this);
    }

    @Override
    public CellHolder createHolder(View root) {
        return new CellHolder(root, getLayoutId(), getColumnIndex()) {

            @Override
            public void applyStyle(ColumnItem ci, int rowType) {
                TextView textView = getTextView();
                // Padding is computed from the row's value text before the base styling is
                // applied.
                ColumnDrawHelper.applyDecimalPadding(BaseCell.getIndexedItem(ci), textView, getValueText(ci));
                super.applyStyle(ci, rowType);
            }

            @Override
            public String getText(Position rowObject) {
                String value = AskColumn.this.formatValue(rowObject);
                BaseUIUtil.setContentDescriptionByMode(root, value, "ASK_COLUMN");
                return value;
            }


        };
    }

    @Override
    public String getDisplayValue(Position source) {
        return source.getContractTitle();
    }

    @Override
    public String getRecordValue(Record source) {
        return source.getAskPrice();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] {MarketDataField.tag6};
    }

    public static atws.shared.ui.table.TableColumn createColumn() {
        return atws.shared.ui.table.TableColumn.initDefaults(new AskColumn("p.ask", TITLE_ID));
    }

    public static atws.shared.ui.table.TableColumn createSummaryColumn() {
        return atws.shared.ui.table.TableColumn.initSortDefaults(new AskColumn("pp.ask", PP_TITLE_ID));
    }
}
