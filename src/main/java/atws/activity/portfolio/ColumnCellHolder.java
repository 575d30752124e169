/*
 * Base for a portfolio text cell: subclasses give getCellText and may turn on isTickColored.
 * bindPosition and bindData both go through bindCell, and bindData passes row 0. The constructor
 * resolves the text view once, and every bind is skipped when none was found.
 */
package atws.activity.portfolio;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import align.Alignment;
import app.model.ColumnItem;
import app.rows.PositionRow;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.util.BaseUIUtil;

import portfolio.Position;

/**
 * Text cell of a portfolio column: shows {@link #getCellText(Position)} of the row's position,
 * aligned as the column asks and, for price columns, coloured by the last tick.
 */
public abstract class ColumnCellHolder extends ColumnRenderer {
    private final TextView textView;
    private final Alignment alignment;

    public ColumnCellHolder(View view, int cellResId, Alignment alignment) {
        super(view);
        View cell = view.findViewById(cellResId);
        // Prefers the cellResId child when it is a TextView, else the view itself; if neither is a
        // TextView, textView is null.
        textView = cell instanceof TextView ? (TextView) cell : view instanceof TextView ? (TextView) view : null;
        this.alignment = alignment;
        if (textView != null && alignment == Alignment.END) {
            textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        }
    }

    public TextView getTextView() {
        return textView;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public abstract String getCellText(Position p);

    /**
     * Whether the text takes the colour of the value's sign (up/down).
     */
    public boolean isTickColored() {
        return false;
    }

    public void bindCell(ColumnItem item, int row) {
        if (textView == null) {
            return;
        }
        Position position = item instanceof PositionRow ? ((PositionRow) item).getPortfolioItem() : null;
        String text = position != null ? getCellText(position) : null;
        textView.setText(text != null ? text : "");
        // The colour is set on every bind, so a recycled cell always gets either the value colour
        // (for tick-coloured text) or the theme colour, never the old one.
        textView.setTextColor(isTickColored() && text != null ? BaseUIUtil.getValueColor(text, textView.getContext()) : getThemeTextColor());
    }

    @Override
    public void bindPosition(int position, ColumnItem data) {
        bindCell(data, position);
    }

    @Override
    public void bindData(ColumnItem data) {
        bindCell(data, 0);
    }
}
