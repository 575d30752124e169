/*
 * Defines a table column with the dividend-amount header, built on the dividend cell and header
 * layouts. createCell gives each row view a DividendAmountCellHolder sized to the column width.
 * The holder turns a DividendItem into display text through getDisplayText. It also passes the
 * row's index offset to a FixedColumnTextView.
 */
package app.dividends;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.FixedWidthTextHolder;
import atws.shared.ui.table.RowSelectionListener;
import atws.shared.ui.table.TableColumn;

import app.logging.StringUtils;

import app.model.ColumnItem;

import resources.StringResources;

public final class DividendAmountColumn extends TableColumn {

    public DividendAmountColumn() {
        // The header text is looked up from resources once, when the column is constructed, and
        // kept as the column's only header string.
        super("idh.da", 33, Gravity.START, R.id.COLUMN_2,
                new String[] {StringResources.getString(R.string.DIVIDEND_AMOUNT)});
        setCellLayout(R.layout.impact_dividend_cell);
        setSortMode(R.layout.impact_dividend_table_header_cell);
    }

    @Override
    public void applyToView(TextView textView) {
        // A missing header view is skipped without error.
        if (textView != null) {
            textView.setText(getDisplayText());
            textView.setGravity(getGravity());
        }
    }

    @Override
    public ColumnRenderer createCell(View view) {
        // Passing the column's width keeps every cell as wide as the header.
        return new DividendAmountCellHolder(view, getWidth());
    }

    public static final class DividendAmountCellHolder extends FixedWidthTextHolder implements RowSelectionListener {

        public DividendAmountCellHolder(View view, int width) {
            super(view, R.id.TEXT, width);
        }

        @Override
        public void onIndexChanged(int offset) {
            TextView tv = getTextView();
            // Only a FixedColumnTextView carries an offset; any other text view ignores the index
            // change.
            if (tv instanceof FixedColumnTextView) {
                FixedColumnTextView fctv = (FixedColumnTextView) tv;
                fctv.setOffset(offset);
            }
        }

        @Override
        public CharSequence getDisplayText(ColumnItem item) {
            if (item instanceof DividendItem) {
                DividendItem dividendItem = (DividendItem) item;
                // For a cash adjustment the cell shows the record date, a space, then the payment
                // date; other dividends show only the payment date, unstyled.
                if (dividendItem.isCashAdjustment()) {
                    // record date is shown in caption style in front of the payment date
                    SpannableString ss = new SpannableString(StringUtils.notNull(dividendItem.getRecordDate()) + " " + StringUtils.notNull(dividendItem.getPaymentDate()));
                    TextAppearanceSpan span = new TextAppearanceSpan(getContext(), R.style.CaptionTextAppearance);
                    String recordDate = dividendItem.getRecordDate();
                    // The span covers just the record date, for example "ABCDE VWXYZ" styles
                    // characters 0 to 5. A null record date gives a zero-length span, so nothing
                    // is styled. Exclusive-inclusive means text inserted at the span's end would
                    // take the caption style.
                    ss.setSpan(span, 0, recordDate != null ? recordDate.length() : 0, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    return ss;
                } else {
                    return dividendItem.getPaymentDate();
                }
            }
            // Rows that are not dividend items get no text.
            return null;
        }

        /**
         * Plain text is never built; this holder renders through getDisplayText.
         */
        @Override
        public String buildText(ColumnItem item) {
            return null;
        }
    }

}
