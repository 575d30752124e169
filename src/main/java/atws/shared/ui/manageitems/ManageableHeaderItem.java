/*
 * Holds a section header of the manage-items list. It reports the HEADER type, and its id is the
 * drag group name, which the list adapter compares with the available group's name to tell which
 * items lie below that header. Equality and the hash code use both the drag group and the title.
 */
package atws.shared.ui.manageitems;

import java.util.Objects;

/**
 * The header above a group of items; its id names the drag group it heads.
 */
public class ManageableHeaderItem implements IManageableItem {
    private final String m_dragGroup;
    private final String m_title;

    public ManageableHeaderItem(String dragGroup, String title) {
        m_dragGroup = dragGroup;
        m_title = title;
    }

    @Override
    public ManageableItemType getType() {
        return ManageableItemType.HEADER;
    }

    @Override
    public String getId() {
        return m_dragGroup;
    }

    public String getTitle() {
        return m_title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ManageableHeaderItem)) {
            return false;
        }
        ManageableHeaderItem other = (ManageableHeaderItem) o;
        // Two headers of the same group with different titles are unequal.
        return Objects.equals(m_dragGroup, other.m_dragGroup) && Objects.equals(m_title, other.m_title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_dragGroup, m_title);
    }

    @Override
    public String toString() {
        return "ManageableHeaderItem(dragGroup=" + m_dragGroup + ", title=" + m_title + ")";
    }
}
