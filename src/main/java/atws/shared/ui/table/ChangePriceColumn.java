/*
 * Defines the absolute change column, which spans two columns, takes its width from the positive
 * flag and its text from Record.getChange. Its StringColumnBase cell reads the change from the
 * record in getRecordText and adds a content description in getValueText. Before each base update
 * it passes the text view a decimal padding computed from the row's change text.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import align.Alignment;

import control.MarketDataEntry;
import control.Record;

import app.impact.icons.MarketDataField;

import app.model.ColumnItem;

import app.resources.ColorRes;
import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

/**
 * Column for displaying the absolute change value.
 */
public class ChangePriceColumn extends BaseColumn2 implements TableColumn.WidthProvider {

    /**
     * The constructor uses positiveWidth when given true and negativeWidth otherwise; the factory
     * always passes true.
     */
    public static final int positiveWidth = StringResources.getInteger(ColorRes.changePositiveWidth);
    public static final int negativeWidth = StringResources.getInteger(ColorRes.changeNegativeWidth);

    public static TableColumn createChangePriceColumn() {
        return TableColumn.withDefaults(new ChangePriceColumn(true), Alignment.DEFAULT);
    }

    public final Integer[] fieldIds = new Integer[]{MarketDataField.tag1};

    public ChangePriceColumn(final boolean positive) {
        super("q.ch", positive ? positiveWidth : negativeWidth, 5, ViewIds.changeColumnText,
                new String[]{StringResources.getString(StringIds.change)});
    }

    @Override
    public String getTitle() {
        return StringResources.getString(StringIds.changeTitle);
    }

    @Override
    public Integer[] getFieldIds() {
        return fieldIds;
    }

    @Override
    public String getValueText(final MarketDataEntry record) {
        return ((Record) record).getChange();
    }

    @Override
    public int getColumnSpan() {
        // Reports a span of two columns.
        return 2;
    }

    @Override
    public ColumnRenderer createCellView(final View view) {
        int width = getCellViewId();
        if (width <= 0) {
            width = ViewIds.changeText;
        }
        return new StringColumnBase(view, width, getWidthPercent()) {

            @Override
            public void updateCell(final ColumnItem rd, final int update) {
                // Padding is measured on getChangeText, the record's raw change, rather than on
                // the cell text, and is applied before super.updateCell.
                ColumnDrawHelper.applyDecimalPadding(getIndexedItem(rd), getTextView(), getChangeText(rd));
                super.updateCell(rd, update);
            }

            @Override
            public String getValueText(final MarketDataEntry record) {
                final String text = super.getValueText(record);
                BaseUIUtil.setContentDescriptionByMode(view, text, "CHANGE_PRICE_COLUMN");
                return text;
            }

            @Override
            public String getRecordText(final Record record) {
                // Reads the record directly instead of going through the column's getValueText;
                // both return getChange.
                return record.getChange();
            }

            // A null entry or one that is not a Record yields an empty string, which
            // computeDecimalPadding turns into a padding of 0.
            public final String getChangeText(ColumnItem rd) {
                MarketDataEntry record = BaseColumn2.getEntry(rd);
                return record instanceof Record ? ((Record) record).getChange() : "";
            }
        };
    }
}
