package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.resources.ViewIds;

/**
 * A cell of two texts: a label (the row's title) and the row's value below it, which a row may
 * hide.
 */
public abstract class LabelValueCell extends ColumnRenderer {
    private final TextView m_labelView;
    private final TextView m_valueView;

    public LabelValueCell(View container) {
        super(container);
        m_labelView = container != null ? (TextView) container.findViewById(ViewIds.label) : null;
        m_valueView = container != null ? (TextView) container.findViewById(ViewIds.value) : null;
    }

    public TextView getLabelView() {
        return m_labelView;
    }

    public TextView getValueView() {
        return m_valueView;
    }

    public void setLabelText(CharSequence text) {
        if (m_labelView != null) {
            m_labelView.setText(text);
        }
    }

    public void setValueText(CharSequence text) {
        if (m_valueView != null) {
            m_valueView.setText(text);
        }
    }

    /**
     * @param visibility View.VISIBLE, INVISIBLE or GONE
     */
    public void setValueVisibility(int visibility) {
        if (m_valueView != null) {
            m_valueView.setVisibility(visibility);
        }
    }

    /**
     * The colour the label is drawn in: the theme's cell text colour.
     */
    public int labelState() {
        return getThemeTextColor();
    }

    public void applyLabelState(int color) {
        if (m_labelView != null) {
            m_labelView.setTextColor(color);
        }
    }
}
