/*
 * Defines the portfolio table column for total benefits, using the same default column colour
 * resources as the ask column. Text comes from a Position or a Record, and one market-data field
 * is subscribed. Cells pad decimals from the value text before the base styling, then set an
 * accessibility description when formatting. Every instance gets default setup in the constructor,
 * so the factories either apply defaults again or add sort defaults.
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

public class TotalBenefitsColumn extends PortfolioColumn {

    /**
     * Values from StringResources.getColor, passed as the titleId of the regular and summary
     * variants.
     */
    public static final int TITLE_ID = StringResources.getColor(ColorRes.default_column);
    public static final int PP_TITLE_ID = StringResources.getColor(ColorRes.default_summary_column);

    public TotalBenefitsColumn(String id, int titleId) {
        super(id, titleId, ViewIds.value_cell, new String[] {StringResources.getString(StringIds.total_benefits_header)});
        atws.shared.ui.table.TableColumn.initDefaults(this);

    }

    @Override
    public String getTitle() {
        return StringResources.getString(StringIds.total_benefits_title);
    }

    @Override
    public CellHolder createHolder(View root) {
        return new CellHolder(root, getLayoutId(), getColumnIndex()) {

            @Override
            public void applyStyle(ColumnItem ci, int rowType) {
                TextView textView = getTextView();
                // Padding is derived from the indexed item and its value text, and is applied
                // before super.applyStyle.
                ColumnDrawHelper.applyDecimalPadding(BaseCell.getIndexedItem(ci), textView, getValueText(ci));
                super.applyStyle(ci, rowType);
            }

            @Override
            public String getText(Position rowObject) {
                String value = TotalBenefitsColumn.this.formatValue(rowObject);
                // Each call tags the root view with the freshly formatted value.
                BaseUIUtil.setContentDescriptionByMode(root, value, "TOTAL_BENEFITS_COLUMN");
                return value;
            }


        };
    }

    @Override
    public String getDisplayValue(Position source) {
        return source.getBenefitsText();
    }

    @Override
    public String getRecordValue(Record source) {
        return source.getTotalBenefits();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.tag76};
    }

    public static atws.shared.ui.table.TableColumn createColumn() {
        return atws.shared.ui.table.TableColumn.initDefaults(new TotalBenefitsColumn("p.total.bfts", TITLE_ID));
    }

    public static atws.shared.ui.table.TableColumn createSummaryColumn() {
        return atws.shared.ui.table.TableColumn.initSortDefaults(new TotalBenefitsColumn("pp.total.bfts", PP_TITLE_ID));
    }
}
