package atws.shared.ui.manageitems;

import java.util.Objects;

/**
 * An item the user may show, hide and reorder: its id, its title, whether it is in the visible
 * group, and whether it is fixed (always shown, neither hidden nor dragged).
 */
public class ManageableItem implements IManageableItem {
    private final String m_id;
    private final String m_title;
    private final boolean m_visible;
    private final boolean m_fixed;

    public ManageableItem(String id, String title, boolean visible, boolean fixed) {
        m_id = id;
        m_title = title;
        m_visible = visible;
        m_fixed = fixed;
    }

    @Override
    public ManageableItemType getType() {
        return ManageableItemType.REGULAR;
    }

    @Override
    public String getId() {
        return m_id;
    }

    public String getTitle() {
        return m_title;
    }

    public boolean isVisible() {
        return m_visible;
    }

    public boolean isFixed() {
        return m_fixed;
    }

    /**
     * The same item moved to the visible group or out of it.
     */
    public ManageableItem withVisible(boolean visible) {
        return visible == m_visible ? this : new ManageableItem(m_id, m_title, visible, m_fixed);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ManageableItem)) {
            return false;
        }
        ManageableItem other = (ManageableItem) o;
        return m_visible == other.m_visible && m_fixed == other.m_fixed && Objects.equals(m_id, other.m_id) && Objects.equals(m_title, other.m_title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_id, m_title, m_visible, m_fixed);
    }

    @Override
    public String toString() {
        return "ManageableItem(id=" + m_id + ", title=" + m_title + ", visible=" + m_visible + ", fixed=" + m_fixed + ")";
    }
}
