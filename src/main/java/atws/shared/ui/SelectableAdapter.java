/*
 * Adapter base that tracks selected item positions between a minimum and a maximum count, and
 * keeps them aligned as the data changes. Two sparse maps hold the selection: keyed by position
 * for lookup and sorted output, and keyed by growing id so that index 0 holds the oldest selection
 * to evict. Clicks and the setSelected methods all go through updateSelection. It toggles
 * positions via toggleSelectionAt, refreshes the affected rows, and then reports added and removed
 * positions to the subclass hook and the listener. SelectionDataObserver shifts, drops or clears
 * selected positions on inserts, removals, moves and whole-data changes.
 */
package atws.shared.ui;

import android.graphics.Point;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import utils.CommonUtils2;

/**
 * Base adapter with support for item selection
 */
public abstract class SelectableAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface SelectionListener {
        void onSelectionChanged(SelectableAdapter adapter, int[] addedPositions, int[] removedPositions);
    }

    public interface ItemClickListener {
        void onItemClick(SelectableAdapter adapter, Object item, View clickedView);
    }

    /**
     * Lower bound: toggleSelectionAt refuses to deselect once only this many items remain
     * selected.
     */
    public final int minActiveCount;

    /**
     * Upper bound: once it is reached, a new selection first evicts the oldest one. A value of 0
     * or less makes updateSelection do nothing.
     */
    public final int maxActiveCount;

    /**
     * When true, a whole-data change keeps the selection. Inserts, removals and moves are tracked
     * either way.
     */
    public final boolean keepSelection;

    // Selected positions mapped to their selection ids
    public SparseIntArray idsByPosition = new SparseIntArray();

    // Selection ids mapped back to positions, oldest selection first
    public SparseIntArray positionsById = new SparseIntArray();

    public ItemClickListener itemClickListener;

    public SelectionListener selectionListener;

    /**
     * Integer.MIN_VALUE is the not-selected default read in toggleSelectionAt, so ids start one
     * above it and only increase. Appending each new id therefore keeps positionsById in selection
     * order.
     */
    public int nextId = Integer.MIN_VALUE + 1;

    /**
     * RecyclerViews currently showing this adapter, without duplicates. notifyItemSelectionChanged
     * updates their bound holders directly.
     */
    public final List<RecyclerView> attachedRecyclerViews;

    public class SelectionDataObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            // A whole-data change leaves no way to map old positions to new ones, so the selection
            // is dropped unless keepSelection is set.
            if (!keepSelection) {
                clearSelectionMaps();
            }
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // This only matters if some selected position is at or after the insert point.
            // indexOfKey returns the complement of the insertion point for a missing key, so index
            // lands on the first selected position >= positionStart. Those entries are removed at
            // the same index, which walks forward, and are re-added shifted by itemCount, because
            // SparseIntArray keys cannot change in place. Example: with {2, 5} selected and 3
            // items inserted at 3, index is 1 and 5 becomes 8, giving {2, 8}.
            if (idsByPosition.size() > 0 && positionStart <= idsByPosition.keyAt(idsByPosition.size() - 1)) {
                int index = idsByPosition.indexOfKey(positionStart);

                if (index < 0) {
                    index = ~index;
                }

                int range = idsByPosition.size() - index;

                int[] newPositions = new int[range];
                int[] keys = new int[range];

                for (int i = 0; i < range; i++) {
                    int newPosition = idsByPosition.keyAt(index) + itemCount;
                    int id = idsByPosition.valueAt(index);

                    newPositions[i] = newPosition;
                    keys[i] = id;

                    idsByPosition.removeAt(index);

                    positionsById.put(id, newPosition);
                }

                for (int i = 0; i < range; i++) {
                    // append keeps the keys sorted, because every shifted key is larger than all
                    // the keys left before index.
                    idsByPosition.append(newPositions[i], keys[i]);
                }
            }
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // A move is handled as a removal followed by an insertion. Selections inside the moved
            // block are captured first at positions shifted by toPosition - fromPosition. The
            // removal then drops them and pulls later ones down, and the insertion pushes ones at
            // or after toPosition up. Finally the captured selections are put back with their old
            // ids, which keeps their age order. Example: with {2} selected and one item moved from
            // 2 to 5, middle is 3, 2 is captured as 5, removed, and put back, giving {5}.
            int[] positions = null;
            int[] ids = null;

            if (idsByPosition.size() > 0 && fromPosition <= idsByPosition.keyAt(idsByPosition.size() - 1)) {
                int indexFrom = idsByPosition.indexOfKey(fromPosition);

                if (indexFrom < 0) {
                    indexFrom = ~indexFrom;
                }

                // indexTo is the first selected entry at or past the end of the moved block, so
                // entries from indexFrom up to indexTo are the ones moving.
                int indexTo = idsByPosition.indexOfKey(fromPosition + itemCount);

                if (indexTo < 0) {
                    indexTo = ~indexTo;
                }

                int middle = toPosition - fromPosition;

                if (indexTo > indexFrom) {
                    int range = indexTo - indexFrom;

                    positions = new int[range];
                    ids = new int[range];

                    for (int i = indexFrom; i < indexTo; i++) {
                        positions[i - indexFrom] = idsByPosition.keyAt(i) + middle;

                        ids[i - indexFrom] = idsByPosition.valueAt(i);
                    }
                }

                onItemRangeRemoved(fromPosition, itemCount);
            }

            onItemRangeInserted(toPosition, itemCount);

            if (positions != null && positions.length > 0) {
                for (int i = 0; i < positions.length; i++) {
                    int position = positions[i];
                    int id = ids[i];

                    idsByPosition.put(position, id);
                    positionsById.put(id, position);
                }
            }
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            // Entries from index up to index2 lie inside the removed block and are dropped from
            // both maps. Later entries shift down by itemCount, the mirror of the insert case.
            // Example: with {1, 4, 7} selected and 2 items removed at 3, index is 1 and index2 is
            // 2, so 4 is dropped and 7 becomes 5, giving {1, 5}.
            if (idsByPosition.size() > 0 && positionStart <= idsByPosition.keyAt(idsByPosition.size() - 1)) {
                int index = idsByPosition.indexOfKey(positionStart);

                if (index < 0) {
                    index = ~index;
                }

                int index2 = idsByPosition.indexOfKey(positionStart + itemCount);

                if (index2 < 0) {
                    index2 = ~index2;
                }

                int range = index2 - index;

                while (range > 0) {
                    int id = idsByPosition.valueAt(index);

                    idsByPosition.removeAt(index);

                    positionsById.delete(id);

                    range--;
                }

                int size = idsByPosition.size();

                if (index < size) {
                    int arraySize = idsByPosition.size() - index;

                    int[] newPositions = new int[arraySize];
                    int[] keys = new int[arraySize];

                    for (int i = 0; i < arraySize; i++) {
                        int newPosition = idsByPosition.keyAt(index) - itemCount;
                        int id = idsByPosition.valueAt(index);

                        newPositions[i] = newPosition;

                        keys[i] = id;

                        idsByPosition.removeAt(index);
                        positionsById.put(id, newPosition);
                    }

                    for (int i = 0; i < arraySize; i++) {
                        idsByPosition.append(newPositions[i], keys[i]);
                    }
                }
            }
        }
    }

    public final void clearSelectionMaps() {
        idsByPosition.clear();
        positionsById.clear();
    }

    /**
     * The subclass hook runs before the external listener.
     */
    public final void notifySelectionChanged(int[] addedPositions, int[] removedPositions) {
        onSelectionChanged(addedPositions, removedPositions);
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(this, addedPositions, removedPositions);
        }
    }

    public SelectableAdapter() {
        this(1, 1);
    }

    public SelectableAdapter(int activeCountMin, int activeCountMax) {
        this(activeCountMin, activeCountMax, false);
    }

    /**
     * Throws IllegalArgumentException when the minimum exceeds the maximum. With the default (1,
     * 1), a click on another item swaps the single selection, while a click on the selected item
     * leaves it selected.
     */
    public SelectableAdapter(int activeCountMin, int activeCountMax, boolean keepSelectionOnChange) {
        if (activeCountMin > activeCountMax) {
            throw new java.lang.IllegalArgumentException("activeCountMin == " + activeCountMin + " is more than activeCountMax ==" + activeCountMax);
        }

        registerAdapterDataObserver(new SelectionDataObserver());

        this.minActiveCount = activeCountMin;
        this.maxActiveCount = activeCountMax;
        this.keepSelection = keepSelectionOnChange;
        attachedRecyclerViews = new ArrayList<>(1);
    }

    public abstract T getItem(int position);

    public abstract int indexOfItem(T item);

    /**
     * Marks each selected row as unselected and empties both maps, without calling either
     * listener. Returns whether anything had been selected.
     */
    public boolean clearSelection() {
        if (idsByPosition.size() != 0) {
            for (int i = 0; i < idsByPosition.size(); i++) {
                int position = idsByPosition.keyAt(i);

                notifyItemSelectionChanged(position, false);
            }

            clearSelectionMaps();

            return true;
        }
        return false;
    }

    /**
     * Valid only for single selection; returns null when nothing is selected.
     */
    public Object getSelectedItem() {
        if (maxActiveCount != 1) {
            throw new UnsupportedOperationException("Can not get THE selected item if maximum number of selected items is " + maxActiveCount);
        }

        List<Object> items = getSelectedItems();

        return items == null || items.isEmpty() ? null : items.get(0);
    }

    /**
     * Items come in ascending position order. The result is null, not an empty list, when nothing
     * is selected, and the same holds for getSelectedPositions.
     */
    public List getSelectedItems() {
        if (idsByPosition.size() > 0) {
            List<Object> items = new ArrayList<>(idsByPosition.size());

            for (int i = 0; i < idsByPosition.size(); i++) {
                int position = idsByPosition.keyAt(i);
                items.add(getItem(position));
            }
            return items;
        }
        return null;
    }

    public int[] getSelectedPositions() {
        if (idsByPosition.size() > 0) {
            int[] positions = new int[idsByPosition.size()];

            for (int i = 0; i < idsByPosition.size(); i++) {
                int position = idsByPosition.keyAt(i);
                positions[i] = position;
            }
            return positions;
        }
        return null;
    }

    public boolean isSelected(int position) {
        return idsByPosition.indexOfKey(position) >= 0;
    }

    public void onSelectionChanged(int[] addedPositions, int[] removedPositions) {
        ;
    }

    /**
     * Applies the selection state and the transition name of the clickable view to the holder.
     */
    public void prepareViewHolder(ItemViewHolder holder, int position) {
        boolean isSelected = idsByPosition.indexOfKey(position) >= 0;

        holder.setSelectedState(isSelected);

        View clickableView = holder.clickableView;

        if (clickableView != null) {
            ViewCompat.setTransitionName(clickableView, Integer.toString(position));
        }
    }

    public final void onItemClicked(int adapterPosition, View clickableView) {
        // Clicks from holders that have lost their adapter position are ignored. The toggle hook
        // runs before the selection changes, and the click listener runs after it, so the listener
        // sees the new selection.
        if (adapterPosition != RecyclerView.NO_POSITION) {
            Object item = getItem(adapterPosition);

            onItemSelectionToggled(adapterPosition, item);

            updateSelection(adapterPosition);

            if (itemClickListener != null) {
                itemClickListener.onItemClick(this, item, clickableView);
            }
        }
    }

    public void onItemSelectionToggled(int position, Object item) {
    }

    public final boolean toggleSelectionAt(int position, Point swapPositions) {
        // swapPositions reports the outcome: x is the newly selected position and y the deselected
        // one, with -1 where there is none. Positions outside 0 to getItemCount() - 1, including
        // NO_POSITION, change nothing and return false.
        swapPositions.set(-1, -1);

        if (position < getItemCount() && position >= 0) {

            int id = idsByPosition.get(position, Integer.MIN_VALUE);

            if (id <= Integer.MIN_VALUE) {
                // At the maximum, the oldest selection (index 0 of positionsById) is evicted
                // first. Example with a maximum of 1: with {3} selected, toggling 7 deselects 3 (y
                // = 3) and selects 7 (x = 7).
                if (idsByPosition.size() >= maxActiveCount) {
                    int first = positionsById.valueAt(0);

                    idsByPosition.delete(first);
                    positionsById.removeAt(0);

                    notifyItemSelectionChanged(first, false);

                    swapPositions.y = first;
                }
                idsByPosition.put(position, nextId);
                // append is enough here because nextId is larger than every id already stored.
                positionsById.append(nextId, position);
                nextId++;

                notifyItemSelectionChanged(position, true);

                swapPositions.x = position;

                return true;
            } else if (idsByPosition.size() > minActiveCount) {

                idsByPosition.delete(position);
                positionsById.delete(id);

                notifyItemSelectionChanged(position, false);

                swapPositions.y = position;

                return true;
            }
        }
        return false;
    }

    /**
     * Each position is toggled, not set, so passing one that is already selected deselects it,
     * subject to the minimum. A null array clears everything and reports the former positions as
     * removed and none as added. Arrays sized to positions.length are enough because each toggle
     * adds and removes at most one position. They are trimmed before notification, which happens
     * only if something changed.
     */
    public final void updateSelection(int... positions) {
        if (maxActiveCount > 0) {
            int[] addedPositions;
            int[] removedPositions;

            boolean swapNeedNotify = false;

            if (positions == null) {
                removedPositions = getSelectedPositions();
                swapNeedNotify = clearSelection();
                addedPositions = null;
            } else {
                addedPositions = new int[positions.length];
                removedPositions = new int[positions.length];
                Point swapPositions = new Point();

                int addedIndex = 0;
                int removedIndex = 0;

                for (int position : positions) {
                    swapNeedNotify |= toggleSelectionAt(position, swapPositions);

                    if (swapPositions.x >= 0) {
                        addedPositions[addedIndex++] = swapPositions.x;
                    }
                    if (swapPositions.y >= 0) {
                        removedPositions[removedIndex++] = swapPositions.y;
                    }
                }
                addedPositions = Arrays.copyOf(addedPositions, addedIndex);
                removedPositions = Arrays.copyOf(removedPositions, removedIndex);
            }

            if (swapNeedNotify) {
                notifySelectionChanged(addedPositions, removedPositions);
            }
        }
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setSelectedItem(Object item) {
        if (maxActiveCount != 1) {
            throw new UnsupportedOperationException("Can not set THE selected item if maximum number of selected items is " + maxActiveCount);
        }
        if (item == null) {
            updateSelection(null);
        } else {
            int position = indexOfItem((T) item);
            if (position != RecyclerView.NO_POSITION) {
                updateSelection(position);
            } else {
                CommonUtils2.logInfo("Couldn't select item, because no item found in adapter for data = " + item);
            }
        }
    }

    /**
     * Items that are not found map to NO_POSITION, which toggleSelectionAt ignores.
     */
    public void setSelectedItems(List items) {
        if (items == null) {
            updateSelection(null);
        } else {
            int size = items.size();
            int[] positionsToSet = new int[size];

            Iterator iterator = items.iterator();

            for (int index = 0; index < size; index++) {
                positionsToSet[index] = indexOfItem((T) iterator.next());
            }

            updateSelection(positionsToSet);
        }
    }

    public void setSelectedPositions(int... positions) {
        updateSelection(positions);
    }

    /**
     * If any attached RecyclerView has no holder bound at this position, the loop falls back to
     * notifyItemChanged so the row is rebound through prepareViewHolder, and stops there.
     */
    public final void notifyItemSelectionChanged(int position, boolean selected) {
        for (RecyclerView rv : attachedRecyclerViews) {
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
            if (holder == null) {
                notifyItemChanged(position); // Fall back
                break;
            }
            else {
                ((ItemViewHolder) holder).setSelectedState(selected);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // Every holder must be an ItemViewHolder. The selection state and transition name are
        // applied before a ViewHolder binds its item.
        prepareViewHolder((ItemViewHolder) holder, position);
        if (holder instanceof ViewHolder) {
            ((ViewHolder) holder).bindItem(getItem(position));
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        if (!attachedRecyclerViews.contains(recyclerView)) {
            attachedRecyclerViews.add(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        attachedRecyclerViews.remove(recyclerView);
    }

    /**
     * A click anywhere on the row goes to the adapter's onItemClicked together with the optional
     * clickableView. Selection is shown through the row's activated state.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View clickableView;

        public final SelectableAdapter adapter;

        public ItemViewHolder(@NonNull View itemView, SelectableAdapter adapter) {
            this(itemView, null, adapter);
        }

        public ItemViewHolder(@NonNull View itemView, View clickableView, SelectableAdapter adapter) {
            super(itemView);
            this.clickableView = clickableView;
            this.adapter = adapter;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClicked();
                }
            });
        }

        public void onItemClicked() {
            adapter.onItemClicked(getAdapterPosition(), clickableView);
        }

        public void setSelectedState(boolean isSelected) {
            itemView.setActivated(isSelected);
        }

        /**
         * Movement flags reported by {@link SwipeCallback}; none by default
         */
        public int getMovementFlags2() {
            return 0;
        }

        /**
         * Helper method called from {@link SwipeCallback#onSwiped(RecyclerView.ViewHolder, int)}
         */
        public void onItemSwiped(int direction) {
        }

    }

    /**
     * Holder that binds the item of its row; the adapter calls bindItem after applying the
     * selection state.
     */
    public abstract static class ViewHolder extends ListItemAdapter.ItemViewHolder {
        public ViewHolder(@NonNull View itemView, SelectableAdapter adapter) {
            super(itemView, adapter);
        }

        public ViewHolder(@NonNull View itemView, View clickableView, SelectableAdapter adapter) {
            super(itemView, clickableView, adapter);
        }

        public abstract void bindItem(Object item);

        @Override
        public void bind(Object item) {
            bindItem(item);
        }
    }

    /**
     * ItemTouchHelper callback that lets each holder choose its own movement flags and handle its
     * own swipe. onMove returns false, so a drag never reorders items here.
     */
    public static class SwipeCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            return holder.getMovementFlags2();
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            ((ItemViewHolder) viewHolder).onItemSwiped(direction);
        }
    }

}
