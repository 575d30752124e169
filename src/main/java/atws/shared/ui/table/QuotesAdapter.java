package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.model.ColumnItem;
import app.resources.ViewIds;
import atws.shared.util.BaseUIUtil;

/**
 * The cell of a column that shows a row's symbol with a label and a description: the symbol text
 * view (id symbol, else the label view), the label (the main part) and the description (the
 * other part). Binding a row goes bindData, bindRow, bindValue; a cell overrides the step it
 * needs, and by default the row's name is shown as the symbol.
 */
public abstract class QuotesAdapter extends ColumnRenderer {

    private final View m_container;
    private final View m_mainPart;
    private final View m_otherPart;
    private final TextView m_symbolView;

    /**
     * @param container   the cell's view
     * @param mainId      id of the label (main part) inside it
     * @param otherId     id of the description (other part) inside it
     */
    public QuotesAdapter(View container, int mainId, int otherId) {
        super(container);
        m_container = container;
        m_mainPart = findPart(container, mainId);
        m_otherPart = findPart(container, otherId);
        View symbol = container != null ? container.findViewById(ViewIds.symbol) : null;
        m_symbolView = symbol instanceof TextView ? (TextView) symbol
                : m_mainPart instanceof TextView ? (TextView) m_mainPart
                : container instanceof TextView ? (TextView) container : null;
    }

    /** The view with the id inside the container, else around it; null without a container. */
    private static View findPart(View container, int id) {
        if (container == null) {
            return null;
        }
        View part = container.findViewById(id);
        return part != null ? part : BaseUIUtil.findAncestorViewById(container, id);
    }

    public View getContainer() {
        return m_container;
    }

    public android.content.Context getContext() {
        return getContext3();
    }

    // ---- binding

    @Override
    public void bindData(ColumnItem data) {
        bindRow(data);
    }

    public void bindRow(ColumnItem item) {
        bindValue(item);
    }

    public void bindValue(ColumnItem item) {
        setSymbolText(item != null ? item.getName() : null);
        setSymbolColor(defaultTextColor());
    }

    // ---- symbol

    /** The symbol text view, null when the cell has none. */
    public TextView getTextView() {
        return m_symbolView;
    }

    public void setSymbolText(CharSequence text) {
        if (m_symbolView != null) {
            m_symbolView.setText(text);
        }
    }

    public void setSymbolColor(int color) {
        if (m_symbolView != null) {
            m_symbolView.setTextColor(color);
        }
    }

    public void setText(CharSequence text) {
        setSymbolText(text);
    }

    public void setTextColor(int color) {
        setSymbolColor(color);
    }

    public void setTitle(CharSequence title) {
        setSymbolText(title);
    }

    /** Scrolls the symbol of a fixed column by the table's horizontal offset. */
    public void setOffset(int offset) {
        if (m_symbolView instanceof FixedColumnTextView) {
            ((FixedColumnTextView) m_symbolView).setOffset(offset);
        }
    }

    /** The theme's cell text colour. */
    public int defaultTextColor() {
        return getThemeTextColor();
    }

    // ---- label (main part)

    public TextView getLabelView() {
        return m_mainPart instanceof TextView ? (TextView) m_mainPart : null;
    }

    public void setLabel(CharSequence label) {
        TextView view = getLabelView();
        if (view != null) {
            view.setText(label);
        }
    }

    public void setLabelText(CharSequence label) {
        setLabel(label);
    }

    public void setLabelVisibility(int visibility) {
        if (m_mainPart != null) {
            m_mainPart.setVisibility(visibility);
        }
    }

    // ---- description (other part)

    public TextView getDescriptionView() {
        return m_otherPart instanceof TextView ? (TextView) m_otherPart : null;
    }

    public void setExtraVisibility(int visibility) {
        if (m_otherPart != null) {
            m_otherPart.setVisibility(visibility);
        }
    }
}
