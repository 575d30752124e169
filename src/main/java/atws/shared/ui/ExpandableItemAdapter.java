package atws.shared.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import atws.shared.ui.list.ListItem;

/**
 * Adapter over items with children. A selected item is expanded: its child rows follow it directly.
 * Selecting an item (a row click toggles it) shows its children, deselecting hides them.
 */
public abstract class ExpandableItemAdapter extends ListItemAdapter {

    /**
     * @param multipleExpanded true lets several items be expanded at once; false keeps at most one
     *                         expanded, opening one closes the other.
     */
    public ExpandableItemAdapter(boolean multipleExpanded) {
        super(0, multipleExpanded ? Integer.MAX_VALUE : 1);
    }

    @Override
    public void setItems(List<?> list) {
        setItems(list, new int[0]);
    }

    /**
     * Shows the items with those at the given display positions expanded. A position counts the
     * child rows of the expanded items before it: with A (2 children) and B, expanding both gives
     * positions 0 and 3.
     */
    public void setItems(List<?> list, int... expandedPositions) {
        List<Object> rows = new ArrayList<>();
        List<Integer> expanded = new ArrayList<>();
        if (list != null) {
            for (Object item : list) {
                int position = rows.size();
                rows.add(item);
                List<?> children = childrenOf(item);
                if (!children.isEmpty() && contains(expandedPositions, position) && expanded.size() < maxActiveCount) {
                    expanded.add(position);
                    rows.addAll(children);
                }
            }
        }
        super.setItems(rows);
        // the data change cleared the selection; the expanded items are the selected ones
        for (int position : expanded) {
            idsByPosition.put(position, nextId);
            positionsById.append(nextId, position);
            nextId++;
        }
    }

    @Override
    public void onSelectionChanged(int[] addedPositions, int[] removedPositions) {
        super.onSelectionChanged(addedPositions, removedPositions);
        // All positions refer to the rows as they were before; working from the bottom up keeps
        // the positions above each change valid.
        int added = addedPositions == null ? 0 : addedPositions.length;
        int removed = removedPositions == null ? 0 : removedPositions.length;
        long[] changes = new long[added + removed];
        for (int i = 0; i < added; i++) {
            changes[i] = ((long) addedPositions[i] << 1) | 1;
        }
        for (int i = 0; i < removed; i++) {
            changes[added + i] = (long) removedPositions[i] << 1;
        }
        Arrays.sort(changes);
        for (int i = changes.length - 1; i >= 0; i--) {
            int position = (int) (changes[i] >> 1);
            if ((changes[i] & 1) != 0) {
                expand(position);
            } else {
                collapse(position);
            }
        }
    }

    private void expand(int position) {
        List<?> children = childrenOf(getItem(position));
        if (!children.isEmpty()) {
            m_items.addAll(position + 1, children);
            notifyItemRangeInserted(position + 1, children.size());
        }
    }

    private void collapse(int position) {
        int count = childrenOf(getItem(position)).size();
        if (count > 0 && position + count < m_items.size()) {
            m_items.subList(position + 1, position + 1 + count).clear();
            notifyItemRangeRemoved(position + 1, count);
        }
    }

    private static List<?> childrenOf(Object item) {
        if (item instanceof ListItem) {
            List<?> children = ((ListItem) item).getChildren();
            if (children != null) {
                return children;
            }
        }
        return new ArrayList<>();
    }

    private static boolean contains(int[] positions, int position) {
        if (positions != null) {
            for (int p : positions) {
                if (p == position) {
                    return true;
                }
            }
        }
        return false;
    }
}
