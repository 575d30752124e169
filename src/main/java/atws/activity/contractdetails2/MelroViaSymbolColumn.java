/*
 * Defines the left-aligned instrument column of the table, whose cells show each row's description
 * built from two market-data fields. The constructor passes the key "rp.sy", a width read from
 * resources, the value 3 and the localized caption to RelatedPosTextColumn, then sets the cell and
 * header layouts.
 */
package atws.activity.contractdetails2;

import android.content.Context;

import resources.StringResources;

import align.Alignment;

import atws.app.R;

import app.impact.icons.MarketDataField;

public class MelroViaSymbolColumn extends RelatedPosTextColumn {

    public static final Integer[] dataFields = {
            MarketDataField.tag14, MarketDataField.tag16
    };

    public static final int symbolColumnWidth = StringResources.getInteger(R.integer.related_positions_symbol_column_width);

    public MelroViaSymbolColumn() {
        super("rp.sy", symbolColumnWidth, 3, StringResources.getString(R.string.INSTRUMENT));
        setCellLayout(R.layout.related_positions_symbol_text_cell);
        setTextViewId(R.id.TEXT);
        setHeaderLayout(R.layout.table_header_cell);
        setAlignment(Alignment.LEFT);
    }

    /**
     * A fixed label string, separate from the localized caption passed to the constructor.
     */
    @Override public String getLabel() {
        return "SYMBOL";
    }

    @Override
    public CharSequence getCellText(RelatedPositionRow row, Context ctx) {
        return row.getDescription(ctx);
    }

    @Override public Integer[] getFieldIds() {
        return dataFields;
    }
}
