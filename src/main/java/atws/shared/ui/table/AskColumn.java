/*
 * Defines the ask-price table column: it reads the ask string from a Record and renders it in a
 * text cell with decimal padding and an accessibility description. A normal instance is built by
 * createFactory, and a related-panel instance by createRelated. In secondary mode the cell uses
 * the theme's secondary text colour. For a multi-leg combo with no ask, the cell shows a dash when
 * the filter config asks for one.
 */
package atws.shared.ui.table;

import android.view.View;

import align.Alignment;
import atws.shared.util.BaseUIUtil;
import app.contracts.ComboContract;
import control.MarketDataEntry;
import control.Record;
import app.impact.icons.MarketDataField;
import app.model.ColumnItem;
import app.nav.AppFacade;
import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import resources.StringResources;
import app.logging.StringUtils;

public class AskColumn extends BaseColumn2 {
    /**
     * Set once by the constructor; the cell's getTextColor reads it through isSecondaryMode to
     * choose the secondary theme colour.
     */
    public boolean secondaryMode;

    public AskColumn(int weight) {
        this("q.ask", weight);
    }

    public AskColumn(String preferences, int weight) {
        this(preferences, weight, false);
    }

    public AskColumn(String preferences, int weight, boolean secondary) {
        // The header array holds one localized label, so the column has a single header line.
        super(preferences, weight, 5, ViewIds.column_value, new String[]{StringResources.getString(StringIds.ask)});
        this.secondaryMode = secondary;
    }

    public static TableColumn createFactory() {
        return withDefaults(new AskColumn(BaseColumn2.DEFAULT_WEIGHT), Alignment.DEFAULT);
    }

    public static TableColumn createRelated() {
        // The related variant is keyed by its own preference string and flagged secondary, so its
        // text takes the secondary colour.
        String column = "rp.ask";
        int weight = StringResources.getInteger(ColorRes.related_ask_weight);
        TableColumn col = new AskColumn(column, weight, true);
        col.setExtraFlags(ViewIds.rp_ask_cell);
        col.setState(LayoutIds.related_state);
        col.setColorRule(Alignment.DEFAULT);
        return col;
    }

    @Override
    public Integer[] getFieldIds() {
        // The column depends on one market-data field, the same one extractValue reads through
        // getAsk.
        return new Integer[]{MarketDataField.tag6};
    }

    @Override
    public String extractValue(MarketDataEntry entry) {
        // The entry must be a Record; any other MarketDataEntry throws ClassCastException.
        return ((Record) entry).getAsk();
    }

    @Override
    public ColumnRenderer createCell(View view) {
        int viewId = this.getCellViewId();
        // A cell view id of zero or less falls back to the generic cell_text view.
        if (viewId <= 0) {
            viewId = ViewIds.cell_text;
        }

        return new TableCellBase(view, viewId, getWidthPercent()) {
            @Override
            public void updateCell(ColumnItem tableRow, int position) {
                IndexedItem item = BaseCell.getIndexedItem(tableRow);
                String text = this.getCellText(tableRow);
                // Padding is applied before super.updateCell, using text computed from the row, so
                // the padding is in place before the base cell updates.
                ColumnDrawHelper.applyDecimalPadding(item, this.getTextView(), text);
                super.updateCell(tableRow, position);
            }

            @Override
            public String getValueText(MarketDataEntry entry) {
                String value = AskColumn.this.extractValue(entry);
                BaseUIUtil.setContentDescriptionByMode(view, value, "ASK_COLUMN");
                ComboContract contract = entry.getSourceType();
                // All four conditions must hold. For example, a combo contract with legs, an empty
                // ask and the dash option on shows " - ", while a single contract with an empty
                // ask shows the empty string.
                if (StringUtils.isEmpty(value) && AppFacade.getFilterConfig().showDashForEmpty(view.getContext())
                        && contract != null && contract.hasLegs()) {
                    value = " - ";
                }
                return value;
            }

            @Override
            public int getTextColor(ColumnItem row) {
                if (AskColumn.isSecondaryMode(AskColumn.this)) {
                    int secondaryColor = ColorIds.secondary_text_color;
                    return BaseUIUtil.getThemeColorForView(getTextView(), secondaryColor);
                }
                return super.getTextColor(row);
            }
        };
    }

    /**
     * A static accessor, used by the anonymous cell to read the flag of its enclosing column.
     */
    public static boolean isSecondaryMode(AskColumn column) {
        return column.secondaryMode;
    }
}
