/*
 * Right-aligned column that sorts by a numeric value and shows the text getText returns, listening
 * to the single tag12 field; its cells are FillPriceCellHolder instances, which apply decimal
 * padding.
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

/**
 * Fill price column.
 */
public class FillPriceColumn extends TextColumnBase {

    public FillPriceColumn() {
        super("o.fp", WEIGHT, 5, ResourceUtils.getString(R.string.PRICE));
        setAlignment(Alignment.END);
    }

    public static final int WEIGHT = ResourceUtils.getInteger(R.integer.orders_fill_price_column_weight);

    @Override
    public Object getValueFor(final ColumnItem columnItem) {
        return getNumericValue(columnItem);
    }

    @Override
    public String getText(final LiveOrderRow item) {
        // The shown text is the order's getExchange value; getOrder must not be null here.
        return item.getOrder().getExchange();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.tag12};
    }

    @Override
    public ColumnRenderer createCell(View view) {
        return new FillPriceCellHolder(this, view, getExtraFlags(), getWidth());
    }
}
