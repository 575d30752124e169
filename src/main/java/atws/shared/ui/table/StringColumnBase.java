/*
 * Base cell for columns whose text comes from a Record. Subclasses supply getRecordText, and other
 * entries give an empty string. A per-row override value from getOverrideValue feeds both the
 * preferred width and the text colour, with Integer.MAX_VALUE meaning no override.
 */
package atws.shared.ui.table;

import android.view.View;

import control.MarketDataEntry;
import control.Record;
import app.model.ColumnItem;
import app.nav.AppFacade;

public abstract class StringColumnBase extends TableCellBase {
    public StringColumnBase(View view, int textViewResourceId, int flags) {
        super(view, textViewResourceId, flags);
    }

    @Override
    public int getPreferredWidth(ColumnItem tableRow, int headerWidth) {
        int calculatedWidth = getOverrideValue(tableRow);
        // Integer.MAX_VALUE is the sentinel for no override. For example, an override of 120 is
        // returned as the width, while MAX_VALUE falls back to the base class's width.
        int returnValue = calculatedWidth == Integer.MAX_VALUE ? super.getPreferredWidth(tableRow, headerWidth) : calculatedWidth;
        return returnValue;
    }

    @Override
    public String getValueText(MarketDataEntry entry) {
        // Any entry that is not a Record gives the empty string, so subclasses only ever see
        // Records.
        return entry instanceof Record ? this.getRecordText((Record) entry) : "";
    }

    public abstract String getRecordText(Record record);

    /** The text colour the row's cell takes; Integer.MAX_VALUE lets the filter config decide. */
    public int getMinWidth(ColumnItem row) {
        // Returns the same override value that getPreferredWidth uses.
        return getOverrideValue(row);
    }

    @Override
    public int getTextColor(ColumnItem row) {
        int calculatedWidth = getMinWidth(row);
        // Without an override, the colour comes from the filter config, based on the cell's
        // current text and context.
        if (calculatedWidth == Integer.MAX_VALUE) {
            String cellText = this.getCellText(row);
            calculatedWidth = AppFacade.getFilterConfig().colorForText(cellText, this.getContext3());
        }

        return calculatedWidth;
    }

}
