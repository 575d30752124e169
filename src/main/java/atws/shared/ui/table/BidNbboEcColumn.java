/*
 * Defines a non-sortable bid NBBO column with its own title and header layout, reading its text
 * from Record.getBidNbbo and subscribing to two market-data fields. The cell built by
 * createCellView extends TextColumnCell, with formatRecord supplying the column value. Its
 * getValueText takes the superclass result unchanged and only adds the view's content description.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.MarketDataEntry;
import control.Record;

import app.impact.icons.MarketDataField;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

/**
 * Column for the bid NBBO value.
 */
public class BidNbboEcColumn extends BaseColumn2 {

    /**
     * Creates {@link TableColumn} for Bid NBBO column.
     */
    public static TableColumn createBidNbboEcColumn() {
        // Passes null where the sibling columns pass Alignment.DEFAULT.
        return TableColumn.withDefaults(new BidNbboEcColumn(DEFAULT_WEIGHT), null);
    }


    public BidNbboEcColumn(final int width) {
        super("q.bid.nbbo.ec", width, 5, ViewIds.quoteColumnText, new String[]{StringResources.getString(StringIds.bidNbbo)});
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public String getTitle() {
        return StringResources.getString(StringIds.bidNbboTitle);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.tag70, MarketDataField.tag73};
    }

    @Override
    public String getValueText(MarketDataEntry record) {
        return ((Record) record).getBidNbbo();
    }

    @Override
    public int getHeaderResId() {
        return LayoutIds.bidNbboHeader;
    }

    @Override
    public ColumnRenderer createCellView(final View view) {
        // Unlike the bid column, a non-positive id is passed on without any fallback view id.
        final int width = getCellViewId();

        return new TextColumnCell(view, width, getWidthPercent()) {
            @Override
            public String getValueText(MarketDataEntry record) {
                // The text comes from TextColumnCell; this override only adds the content
                // description before returning it.
                final String text = super.getValueText(record);
                BaseUIUtil.setContentDescriptionByMode(view, text, "BID_NBBO_COLUMN");
                return text;
            }

            @Override
            public String formatRecord(MarketDataEntry record) {
                return BidNbboEcColumn.this.getValueText(record);
            }
        };
    }
}
