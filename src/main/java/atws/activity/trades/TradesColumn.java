/*
 * Base for trades table columns: a subclass supplies the cell text for a row, and the column
 * creates fixed-width cell holders that render it. getValueFor and buildText pass only
 * TradesTableRow items to subclass code and return null for anything else. buildText also returns
 * null when the row has no trade, so those rows get no text from getCellText.
 */
package atws.activity.trades;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.FieldIdsProvider;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.FixedWidthTextHolder;
import atws.shared.ui.table.RowSelectionListener;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import app.model.ColumnItem;

/**
 * This define Trades Table Columns.
 */
public abstract class TradesColumn extends TableColumn implements FieldIdsProvider {

    public TradesColumn(final String name, final int weight, final int gravity, final String def) {
        // Every trades column uses the same view id and passes a one-element array holding the
        // given default.
        super(name, weight, gravity, R.id.COLUMN_0, new String[]{
                def
        });
        TableColumn.initDefaults(this);
    }

    public abstract String getCellText(final TradesTableRow row);

    /**
     * The title for narrow layouts: the full title unless the column has a shorter one.
     */
    public String getShortTitle() {
        return getTitle();
    }

    /**
     * By default the value is the cell text; a subclass can return a different value for the same
     * row.
     */
    public Object getCellValue(final TradesTableRow row) {
        return getCellText(row);
    }

    @Override
    public ColumnRenderer createCell(final View view) {
        int flags = getExtraFlags();
        // The content description key is the column key name followed by ".cell".
        BaseUIUtil.setContentDescriptionByMode(view, null, getKeyName() + ".cell");
        return new CellHolder(view, flags, getWidth());
    }

    @Override
    public Object getValueFor(final ColumnItem item) {
        return item instanceof TradesTableRow ? getCellValue((TradesTableRow) item) : null;
    }

    public class CellHolder extends FixedWidthTextHolder implements RowSelectionListener {
        public CellHolder(final View view, final int extraFlags, final int columnWidth) {
            super(view, extraFlags, columnWidth);
        }

        @Override
        public void onIndexChanged(final int offset) {
            final TextView textView = getTextView();
            // Only a FixedColumnTextView takes the scroll offset; any other text view ignores the
            // change.
            if (textView instanceof FixedColumnTextView) {
                ((FixedColumnTextView) textView).setOffset(offset);
            }
        }

        @Override
        public void bindData(final ColumnItem item) {
            super.bindData(item);
            final TextView textView = getTextView();
            // Applied after the base binding on every bind, so the cell always ends up with this
            // column's gravity.
            textView.setGravity(TradesColumn.this.getGravity());
        }

        @Override
        public String buildText(final ColumnItem item) {
            return item instanceof TradesTableRow && ((TradesTableRow) item).getTrade() != null
                    ? getCellText((TradesTableRow) item)
                    : null;
        }
    }
}
