/*
 * Base class for table cells that take their text from a MarketDataEntry. Subclasses supply
 * getValueText, and getCellText resolves the row's entry, returning an empty string when there is
 * none. getCellAlignment derives the gravity of non-selectable order rows from the record, its
 * position's show mode and isHighlighted. The class also forwards index offsets to
 * FixedColumnTextView and sets an italic or normal font by record.
 */
package atws.shared.ui.table;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import control.ExchangeUtils;
import control.MarketDataEntry;
import control.Record;

import app.model.ColumnItem;
import app.model.OrderRow;

public abstract class TableCellBase extends BaseCell implements RowSelectionListener {

    public TableCellBase(final View container, final int textViewId, final int column) {
        super(container, textViewId, column);
    }

    public boolean isHighlighted(final OrderRow row) {
        // Default highlight rule: combo rows only; the position cell overrides it to always return
        // true.
        return row.isCombo();
    }

    public int measureTextWidth(final ColumnItem rd) {
        final MarketDataEntry record = BaseColumn2.getEntry(rd);
        String groupName = null;
        if (record != null) {
            groupName = record.getDisplayGroup();
        }
        // A null or unsupported group name gives Integer.MAX_VALUE; otherwise the result comes
        // from BaseUIUtil.getColorForTrendAndText with the group name and cell text.
        return ExchangeUtils.isSupported(groupName)
                ? BaseUIUtil.getColorForTrendAndText(groupName, getCellText(rd), getTextView().getContext())
                : Integer.MAX_VALUE;
    }

    public abstract String getValueText(final MarketDataEntry record);

    public void applyFontStyle(final Record r) {
        final TextView textView = getTextView();
        // A null typeface with a style selects the default family in that style; the record
        // decides italic or normal.
        textView.setTypeface(null, r.useItalicFont() ? Typeface.ITALIC : Typeface.NORMAL);
    }

    @Override
    public void onIndexChanged(final int offset) {
        final TextView textView = getTextView();
        if (textView instanceof FixedColumnTextView) {
            ((FixedColumnTextView) textView).setOffset(offset);
        }
    }

    @Override
    public String getCellText(final ColumnItem rd) {
        final MarketDataEntry record = BaseColumn2.getEntry(rd);
        // A row without an entry shows an empty string without calling getValueText, so subclass
        // side effects such as setting the content description are skipped.
        return record == null ? "" : getValueText(record);
    }

    @Override
    public int getCellAlignment(final ColumnItem rd) {
        // Selectable rows and items that are not OrderRows keep left gravity.
        int aligment = Gravity.LEFT;
        if (rd instanceof OrderRow && !rd.isSelectable()) {
            OrderRow row = (OrderRow) rd;
            aligment = BaseUIUtil.getMktDataShowModeForRecord(row.getRecord(), row.getPosition().getShowMode(), isHighlighted(row));
        }
        return aligment;
    }
}
