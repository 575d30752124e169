package atws.shared.ui.manageitems;

import java.util.Objects;

/**
 * The last row of the list, which puts the items back as their owner loads them.
 */
public class ManageableResetItem implements IManageableItem {
    private final String m_id;

    public ManageableResetItem(String id) {
        m_id = id;
    }

    @Override
    public ManageableItemType getType() {
        return ManageableItemType.RESET_TO_DEFAULT;
    }

    @Override
    public String getId() {
        return m_id;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof ManageableResetItem && Objects.equals(m_id, ((ManageableResetItem) o).m_id));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_id);
    }

    @Override
    public String toString() {
        return "ManageableResetItem(id=" + m_id + ")";
    }
}
