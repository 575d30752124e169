/*
 * Defines the percent change column, whose width depends on the positive flag given to the
 * constructor, and whose text comes from Record.getChangePercent. The cell extends
 * StringColumnBase: getRecordText supplies the column value, and getValueText adds a content
 * description to the superclass result.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import align.Alignment;

import control.MarketDataEntry;
import control.Record;

import app.impact.icons.MarketDataField;

import app.resources.ColorRes;
import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

/**
 * Column for displaying the change in percent.
 */
public class ChangePercentColumn extends BaseColumn2 {

    /**
     * Two resource widths: the constructor picks positiveWidth when positive is true, otherwise
     * negativeWidth; the factory always passes true.
     */
    public static final int positiveWidth = StringResources.getInteger(ColorRes.changePercentPositiveWidth);
    public static final int negativeWidth = StringResources.getInteger(ColorRes.changePercentNegativeWidth);

    public static TableColumn createChangePercentColumn() {
        return TableColumn.withDefaults(new ChangePercentColumn(true), Alignment.DEFAULT);
    }

    /**
     * Instance array returned as is by getFieldIds, so all callers of one column share it.
     */
    public final Integer[] fieldIds = new Integer[]{MarketDataField.tag2};

    public ChangePercentColumn(final boolean positive) {
        super("q.ch.pct", positive ? positiveWidth : negativeWidth, 5, ViewIds.signedColumnText,
                new String[]{StringResources.getString(StringIds.changePercent)});
    }

    @Override
    public String getTitle() {
        return StringResources.getString(StringIds.changePercentTitle);
    }

    @Override
    public Integer[] getFieldIds() {
        return fieldIds;
    }

    @Override
    public String getValueText(final MarketDataEntry record) {
        return ((Record) record).getChangePercent();
    }

    @Override
    public ColumnRenderer createCellView(final View view) {
        // Falls back to the percent change text view when no positive cell view id is configured.
        int width = getCellViewId();
        if (width <= 0) {
            width = ViewIds.changePercentText;
        }
        return new StringColumnBase(view, width, getWidthPercent()) {
            @Override
            public String getValueText(final MarketDataEntry record) {
                final String text = super.getValueText(record);
                BaseUIUtil.setContentDescriptionByMode(view, text, "CHANGE_PERCENT_COLUMN");
                return text;
            }

            @Override
            public String getRecordText(final Record record) {
                return ChangePercentColumn.this.getValueText(record);
            }
        };
    }
}
