/*
 * Column for the last price, right-aligned and marked as a price cell. It comes in two variants:
 * the quote column with key q.lst, and a position variant with key rp.last that has its own width,
 * flags, state and color rule. The holder's update sets a placeholder or empty text when
 * visibleRowPosition is 4 and applies decimal and column padding. For OrderRow rows it also sets
 * the tick direction from the market data revision, and it runs the base update last. getValueText
 * also sets the view's content description.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import control.MarketDataEntry;

import align.Alignment;

import app.impact.icons.MarketDataField;

import app.model.OrderRow;
import app.model.ColumnItem;

import resources.StringResources;

import app.resources.ColorRes;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

public class LastColumn extends BaseColumn2 {

    /**
     * Read with getDimension and passed by createLastColumn as the column width.
     */
    public static final int LAST_COLUMN_ID = StringResources.getDimension(ColorRes.last_column_width);

    public static TableColumn createLastColumn() {
        return TableColumn.withDefaults(new LastColumn(LAST_COLUMN_ID), Alignment.DEFAULT);
    }

    public static TableColumn createLastPositionColumn() {
        LastColumn lastPositionColumn = new LastColumn("rp.last", StringResources.getDimension(ColorRes.position_last_column_width));
        lastPositionColumn.setExtraFlags(ViewIds.position_last_cell);
        lastPositionColumn.setState(LayoutIds.position_last);
        lastPositionColumn.setColorRule(Alignment.DEFAULT);
        return lastPositionColumn;
    }

    public LastColumn(int width) {
        this("q.lst", width);
    }

    public LastColumn(String columnId, int width) {
        super(columnId,
            width,
            Gravity.END,
            ViewIds.last_cell,
                new String[]{StringResources.getString(StringIds.last)});
    }

    public @Override Integer[] getFieldIds() {
        return new Integer[] {MarketDataField.tag0, MarketDataField.tag59};
    }

    public @Override String formatValue(MarketDataEntry e) {
        return e.getLastPrice();
    }

    @Override public ColumnRenderer createHolder(View view) {
        int id = getCellViewId();
        if (id <= 0) {
            id = ViewIds.default_cell;
        }

        return new TableCellBase(view, id, getGravity()) {

            @Override
            public void update(ColumnItem r, int visibleRowPosition) {
                TextView textView = getTextView();
                if (visibleRowPosition == 4) {
                    // At this position a row without data gets the placeholder text, and a row
                    // with data gets an empty string.
                    textView.setText(r.hasData() ? "" : StringResources.getString(StringIds.last_placeholder));
                }
                ColumnDrawHelper.applyDecimalPadding(BaseCell.getIndexedItem(r), textView, getCellText(r));
                ColumnDrawHelper.setColumnPadding(textView, visibleRowPosition);
                if(r instanceof OrderRow) {
                    MarketDataEntry item = ((OrderRow)r).getMarketData();
                    // Missing market data passes revision 0 to setTickDirection.
                    ColumnDrawHelper.setTickDirection(textView, item != null ? item.getRevision() : 0);
                }
                super.update(r, visibleRowPosition);
            }

            @Override
            public boolean isPriceCell() {
                return true;
            }

            @Override
            public String getValueText(MarketDataEntry e) {
                String modelText = LastColumn.this.formatValue(e);
                BaseUIUtil.setContentDescriptionByMode(view, modelText, "LAST_COLUMN");
                return modelText;
            }
        };
    }
}
