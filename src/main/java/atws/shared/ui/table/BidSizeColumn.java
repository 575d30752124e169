/*
 * Defines the bid size column, with a title, one shared field id array and text read from
 * Record.getBidSize. The cell from createCellView reuses the column's value text and sets the
 * view's content description from it each time the text is fetched.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import align.Alignment;

import control.MarketDataEntry;
import control.Record;

import app.impact.icons.MarketDataField;

import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

public class BidSizeColumn extends BaseColumn2 {

    public static TableColumn createBidSizeColumn() {
        final TableColumn bidSizeRecordField = TableColumn.withDefaults(new BidSizeColumn(DEFAULT_WEIGHT), Alignment.DEFAULT);
        return bidSizeRecordField;
    }

    public BidSizeColumn(final int width) {
        super("q.bid.sz", width, 5, ViewIds.quoteColumnText, new String[]{StringResources.getString(StringIds.bidSize)});
    }

    @Override
    public String getTitle() {
        return StringResources.getString(StringIds.bidSizeTitle);
    }

    /**
     * One static array returned by every getFieldIds call, so a caller that changed it would
     * change it for all bid size columns.
     */
    public static final Integer[] FIELD_IDS = new Integer[]{MarketDataField.tag3};

    @Override
    public Integer[] getFieldIds() {
        return FIELD_IDS;
    }

    @Override
    public String getValueText(final MarketDataEntry record) {
        return ((Record) record).getBidSize();
    }

    @Override
    public ColumnRenderer createCellView(final View view) {
        // The cell view id is used as given, with no fallback for non-positive values.
        final int width = getCellViewId();
        return new TableCellBase(view, width, getWidthPercent()) {
            @Override
            public String getValueText(final MarketDataEntry record) {
                final String text = BidSizeColumn.this.getValueText(record);
                BaseUIUtil.setContentDescriptionByMode(view, text, "BID_SIZE_COLUMN");
                return text;
            }
        };
    }
}
