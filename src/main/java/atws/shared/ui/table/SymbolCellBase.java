package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.resources.ViewIds;

/**
 * Cell of a symbol column: the symbol text view of the cell layout (id symbol), which the
 * subclasses fill with the row's symbol and exchange when they bind a row.
 */
public abstract class SymbolCellBase extends ColumnRenderer {
    private final TextView m_symbolView;

    public SymbolCellBase(View cellView) {
        super(cellView);
        View symbol = cellView != null ? cellView.findViewById(ViewIds.symbol) : null;
        m_symbolView = symbol instanceof TextView ? (TextView) symbol : (cellView instanceof TextView ? (TextView) cellView : null);
    }

    /**
     * The symbol text view, null when the cell layout has none.
     */
    public TextView cellView() {
        return m_symbolView;
    }

    public void setSymbolText(CharSequence text) {
        if (m_symbolView != null) {
            m_symbolView.setText(text);
        }
    }
}
