/*
 * Base cell for columns whose text comes from a Record through extractText. A measured text width
 * is used when available; Integer.MAX_VALUE means it is not, and the cell then falls back to the
 * inherited width or to a width measured with the filter configuration.
 */
package atws.shared.ui.table;

import android.view.View;

import app.model.ColumnItem;
import app.nav.AppFacade;

import control.MarketDataEntry;
import control.Record;

public abstract class RecordTextColumn extends TableCellBase {
    public RecordTextColumn(View view, int textViewId, int minWidth) {
        super(view, textViewId, minWidth);
    }

    @Override
    public int computeWidth(ColumnItem rowParam, int kind) {
        int textWidth = measureTextWidth(rowParam);
        return (textWidth != Integer.MAX_VALUE) ? textWidth : super.computeWidth(rowParam, kind);
    }

    @Override
    public int getMaxWidth(ColumnItem rowParam) {
        int textWidth = measureTextWidth(rowParam);
        return (textWidth != Integer.MAX_VALUE) ? textWidth : AppFacade.getFilterConfig().measure(getCellText(rowParam), getTextStyle());
    }

    @Override
    public String getValueText(MarketDataEntry item) {
        // Non-Record items and a null extraction both yield an empty string, so callers never
        // receive null.
        String text = "";
        if (item instanceof Record) {
            text = extractText((Record) item);
        }
        return text != null ? text : "";
    }

    public abstract String extractText(Record record);
}
