package atws.shared.ui;

import android.view.View;
import android.widget.TextView;

import atws.shared.ui.component.Chevron;

/**
 * A titled header that expands and collapses a content view. A click on the label toggles the
 * state; the chevron at the label's end points down when collapsed and up when expanded, and is
 * hidden while the header is busy.
 */
public class CollapsibleHeader {
    private final View m_container;
    private final TextView m_labelView;
    private final View m_contentView;
    private final Chevron m_chevron;
    private boolean m_expanded;
    private boolean m_busy;

    public CollapsibleHeader(View container, int labelId, int contentId, String title, boolean expanded) {
        m_container = container;
        m_labelView = (TextView) container.findViewById(labelId);
        m_contentView = container.findViewById(contentId);
        m_expanded = expanded;
        m_labelView.setText(title);
        m_chevron = new Chevron(expanded ? Chevron.Direction.UP : Chevron.Direction.DOWN, container.getContext());
        int size = Math.round(m_labelView.getTextSize());
        m_chevron.setBounds(0, 0, size, size);
        m_chevron.setColor(m_labelView.getCurrentTextColor());
        updateChevron();
        m_labelView.setOnClickListener(v -> setExpanded(!isExpanded()));
    }

    public View getContainer() {
        return m_container;
    }

    public View getContentView() {
        return m_contentView;
    }

    public boolean isExpanded() {
        return m_expanded;
    }

    public void setExpanded(boolean expand) {
        m_expanded = expand;
        m_chevron.setDirection(expand ? Chevron.Direction.UP : Chevron.Direction.DOWN);
        updateChevron();
    }

    public boolean isBusy() {
        return m_busy;
    }

    public void setBusy(boolean busy) {
        if (m_busy != busy) {
            m_busy = busy;
            updateChevron();
        }
    }

    private void updateChevron() {
        m_labelView.setCompoundDrawablesRelative(null, null, m_busy ? null : m_chevron, null);
        m_chevron.invalidateSelf();
    }
}
