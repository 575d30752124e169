/*
 * Right-aligned column that sorts numerically and displays text from the order's
 * getSymbolOrDefault, updated by the tag0 and tag59 fields; LastCellHolder renders it using the
 * static TICK_OFFSET dimension.
 */
package orders.view;

import android.view.View;

import align.Alignment;

import atws.app.R;
import atws.shared.ui.table.ColumnRenderer;

import jaltavio.LiveOrderRow;
import jaltavio.TextColumnBase;

import app.impact.icons.MarketDataField;

import app.model.ColumnItem;

import resources.ResourceUtils;

public class LastColumn extends TextColumnBase {

    public LastColumn() {
        super("o.lst", WEIGHT, 5, ResourceUtils.getString(R.string.LAST));
        setAlignment(Alignment.END);
    }

    /**
     * Static fields are set at class loading, so both are ready before any constructor runs.
     */
    public static final int WEIGHT = ResourceUtils.getInteger(R.integer.orders_last_column_weight);

    public static final int TICK_OFFSET = ResourceUtils.getDimension(R.dimen.orders_last_column_tick_offset);

    public static int getTickOffset() {
        return TICK_OFFSET;
    }

    @Override
    public Object getValueFor(ColumnItem item) {
        // Sorting uses the numeric value, not the shown text.
        return getNumericValue(item);
    }

    @Override
    public String getText(LiveOrderRow item) {
        // Null when the row has no order, rather than failing.
        return item.getOrder() != null ? item.getOrder().getSymbolOrDefault() : null;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.tag0, MarketDataField.tag59};
    }

    @Override
    public ColumnRenderer createCell(View view) {
        return new LastCellHolder(this, view, getExtraFlags(), getWidth());
    }
}
