package trades.impact;

import android.view.Gravity;

import atws.activity.trades.TradesColumn;
import atws.activity.trades.TradesTableRow;

/**
 * The line under the symbol of an impact trade row: the trade's subtitle (what was traded, how
 * much, at what price), across the width of the row.
 */
public class ImpactRowSupport extends TradesColumn {

    /** The width weight of a column that spans the row. */
    public static final int FULL_ROW_WEIGHT = 100;

    public ImpactRowSupport() {
        super("it.sub", FULL_ROW_WEIGHT, Gravity.START, "");
    }

    @Override
    public String getCellText(TradesTableRow row) {
        return row.getSubtitle();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[0];
    }
}
