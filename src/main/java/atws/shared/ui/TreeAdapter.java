package atws.shared.ui;

import java.util.List;

import atws.shared.ui.list.ListItem;

/**
 * Tree of search rows: several nodes may be expanded at once, each showing its children below it.
 */
public abstract class TreeAdapter extends ExpandableItemAdapter {

    /**
     * A node of the tree; its children are the rows shown when it is expanded.
     */
    public interface Item extends ListItem {
    }

    public TreeAdapter() {
        super(true);
    }

    /**
     * Shows the items with the nodes at the given display positions expanded and selected.
     */
    public void setItemsWithSelection(List<?> list, int[] selectedPositions) {
        setItems(list, selectedPositions);
    }
}
