package atws.shared.ui;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Collapsible section whose expanded state is remembered per title for the life of the process, so
 * a section reopens as the user left it. Subclasses call applyState() from initViews() once their
 * content is bound.
 */
public class ExpandableSection extends CollapsibleHeader {
    private static final Map<String, Boolean> SAVED_STATES = new HashMap<>();

    private final String m_title;
    private final boolean m_defaultState;

    public ExpandableSection(View parent, int triggerId, int expandedId, String title, boolean defaultState) {
        super(parent, triggerId, expandedId, title, defaultState);
        m_title = title;
        m_defaultState = defaultState;
    }

    /**
     * Shows or hides the content to match the state the section starts in.
     */
    public void initViews() {
        getContentView().setVisibility(isExpanded() ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies the remembered state, or the default one when the section was never toggled.
     */
    public void applyState() {
        Boolean saved = SAVED_STATES.get(m_title);
        setExpanded(saved != null ? saved : m_defaultState);
    }

    @Override
    public void setExpanded(boolean expand) {
        super.setExpanded(expand);
        SAVED_STATES.put(m_title, expand);
        getContentView().setVisibility(expand ? View.VISIBLE : View.GONE);
    }
}
