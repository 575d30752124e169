/*
 * Base for a portfolio column cell whose subclasses supply formatValue. The constructor finds the
 * text view once, either the view itself or its text1 child, and right-aligns it for END
 * alignment. bindData takes the position from a PositionRow and shows the formatted value, and
 * does nothing when no text view was found.
 */
package atws.activity.portfolio;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import align.Alignment;
import app.model.ColumnItem;
import app.rows.PositionRow;
import atws.shared.ui.table.ColumnRenderer;

import portfolio.Position;

/**
 * Cell of a portfolio column that shows one formatted value of the row's position.
 */
public abstract class CellView extends ColumnRenderer {
    public final View view;
    public final String columnId;
    private final TextView textView;

    public CellView(View view, String columnId, Alignment alignment) {
        super(view);
        this.view = view;
        this.columnId = columnId;
        textView = view instanceof TextView ? (TextView) view : view.findViewById(android.R.id.text1);
        if (textView != null && alignment == Alignment.END) {
            textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        }
    }

    public abstract String formatValue(Position position);

    @Override
    public void bindData(ColumnItem data) {
        if (textView == null) {
            return;
        }
        Position position = data instanceof PositionRow ? ((PositionRow) data).getPortfolioItem() : null;
        // Any item that is not a PositionRow, a row with no position, or a null formatted value
        // all show an empty string, which also clears recycled text.
        String text = position != null ? formatValue(position) : null;
        textView.setText(text != null ? text : "");
    }
}
