/*
 * Drives a RecyclerView that shows the owner's current rows (headers, items and a reset row) and
 * edits them in two ways. A checkbox tap moves one item between the visible and available groups.
 * A handle drag reorders the rows live and, on release, reads both groups back from the row order.
 * Both paths end in apply, which writes the two groups and the visible range into the owner's
 * state, saves, and rebuilds every row from that state. The reset row reloads the state instead of
 * saving.
 */
package atws.shared.ui.manageitems;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import manageable.ManageableItemsBase;
import manageable.ManageableList;
import resources.StringResources;

/**
 * The list of a manage-items screen: the header of the visible group and its items, the header of
 * the available group and its items, and the reset row. Checking an item moves it to the visible
 * group, unchecking it to the available one; dragging an item by its handle reorders it, also
 * across the two groups. Every change is saved at once through the items' owner.
 */
public class ManageableItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ManageableItemsBase m_storage;
    private final ItemTouchHelper m_touchHelper;
    /**
     * Rows in display order, copied from the state's full list. Drags reorder this list directly;
     * every other change replaces it from the state.
     */
    private final List<Object> m_items = new ArrayList<>();

    public ManageableItemsAdapter(RecyclerView recyclerView, ManageableItemsBase storage) {
        m_storage = storage;
        m_items.addAll(storage.getState().getAllItems());
        // A layout manager set beforehand is kept; only a missing one is replaced by a vertical
        // linear one.
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        }
        recyclerView.setAdapter(this);
        m_touchHelper = new ItemTouchHelper(new DragCallback());
        m_touchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return m_items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row object must implement IManageableItem or this cast fails; the type's id
        // becomes the view type matched in onCreateViewHolder.
        return ((IManageableItem) m_items.get(position)).getType().getId();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == IManageableItem.ManageableItemType.HEADER.getId()) {
            return new HeaderHolder(inflater.inflate(LayoutIds.manageable_header_item, parent, false));
        }
        if (viewType == IManageableItem.ManageableItemType.RESET_TO_DEFAULT.getId()) {
            return new ResetHolder(inflater.inflate(LayoutIds.manageable_reset_item, parent, false));
        }
        // Any view type other than the header and reset ids gets an item row.
        return new ItemHolder(inflater.inflate(LayoutIds.manageable_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = m_items.get(position);
        // Reset rows need no binding, because their text and click are set when the holder is
        // made.
        if (holder instanceof ItemHolder) {
            ((ItemHolder) holder).bind((ManageableItem) item);
        } else if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).bind((ManageableHeaderItem) item);
        }
    }

    /**
     * Moves the item at the end of the visible group, or at the start of the available one.
     */
    public void setItemVisible(ManageableItem item, boolean visible) {
        // A fixed item, or a request that matches the item's current group, changes nothing and
        // saves nothing.
        if (item.isFixed() || item.isVisible() == visible) {
            return;
        }
        ManageableList state = m_storage.getState();
        List<ManageableItem> visibleItems = new ArrayList<>(state.getVisibleItems());
        List<ManageableItem> availableItems = new ArrayList<>(state.getAvailableItems());
        if (visible) {
            // Removal relies on equals over id, title, visible and fixed, so the item must match
            // the stored copy, which keeps its old flag; the copy that is added carries the new
            // one.
            availableItems.remove(item);
            visibleItems.add(item.withVisible(true));
        } else {
            visibleItems.remove(item);
            // Example: unchecking B with visible [A, B, C] and available [D] gives visible [A, C]
            // and available [B, D].
            availableItems.add(0, item.withVisible(false));
        }
        apply(visibleItems, availableItems);
    }

    /**
     * Puts back the items as their owner loads them.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void reset() {
        // The state is refilled by the owner rather than edited here, and the rows are then copied
        // from it as in the constructor.
        m_storage.reload();
        m_items.clear();
        m_items.addAll(m_storage.getState().getAllItems());
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void apply(List<ManageableItem> visibleItems, List<ManageableItem> availableItems) {
        ManageableList state = m_storage.getState();
        state.setVisibleItems(visibleItems);
        state.setAvailableItems(availableItems);
        // The range is computed by the owner from the new visible list.
        state.setVisibleGroupIntRange(m_storage.getVisibleGroupRange(visibleItems));
        m_storage.save();
        m_items.clear();
        // The rows are rebuilt from the state rather than patched, so headers and the reset row
        // land where getAllItems puts them.
        m_items.addAll(state.getAllItems());
        notifyDataSetChanged();
    }

    /**
     * After a drag, the groups are read back from the list order: the items above the available
     * header are visible, the ones below it are available.
     */
    private void applyListOrder() {
        List<ManageableItem> visibleItems = new ArrayList<>();
        List<ManageableItem> availableItems = new ArrayList<>();
        // Items above every header, or under any header other than the available one, count as
        // visible.
        boolean inAvailable = false;
        for (Object item : m_items) {
            if (item instanceof ManageableHeaderItem) {
                inAvailable = ManageableItemsBase.DRAG_GROUP_AVAILABLE.equals(((ManageableHeaderItem) item).getId());
            } else if (item instanceof ManageableItem) {
                ManageableItem manageableItem = (ManageableItem) item;
                // A fixed item that ends up below the available header still goes to the visible
                // group, so this path never hides a fixed item.
                if (inAvailable && !manageableItem.isFixed()) {
                    availableItems.add(manageableItem.withVisible(false));
                } else {
                    visibleItems.add(manageableItem.withVisible(true));
                }
            }
        }
        apply(visibleItems, availableItems);
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        private final TextView m_title;
        private final CheckBox m_check;
        private final View m_dragHandle;
        private ManageableItem m_item;

        @SuppressLint("ClickableViewAccessibility")
        public ItemHolder(View view) {
            super(view);
            m_title = view.findViewById(ViewIds.row_text);
            m_check = view.findViewById(ViewIds.check_id);
            m_dragHandle = view.findViewById(ViewIds.ImageButtonRearrange);
            m_check.setOnClickListener(v -> {
                if (m_item != null) {
                    // The tap has already toggled the checkbox, so its new state is the group the
                    // user asked for.
                    setItemVisible(m_item, m_check.isChecked());
                }
            });
            m_dragHandle.setOnTouchListener((v, event) -> {
                // The drag starts on the finger's first touch of the handle. Returning false
                // leaves the event to the handle view as well.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && m_item != null && !m_item.isFixed()) {
                    m_touchHelper.startDrag(ItemHolder.this);
                }
                return false;
            });
        }

        public void bind(ManageableItem item) {
            m_item = item;
            m_title.setText(item.getTitle());
            m_check.setChecked(item.isVisible());
            m_check.setEnabled(!item.isFixed());
            // INVISIBLE rather than GONE keeps the handle's space, so fixed and movable rows line
            // up.
            m_dragHandle.setVisibility(item.isFixed() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public static class HeaderHolder extends RecyclerView.ViewHolder {
        private final TextView m_title;

        public HeaderHolder(View view) {
            super(view);
            m_title = view.findViewById(ViewIds.row_text);
        }

        public void bind(ManageableHeaderItem item) {
            m_title.setText(item.getTitle());
        }
    }

    public class ResetHolder extends RecyclerView.ViewHolder {
        public ResetHolder(View view) {
            super(view);
            TextView text = view.findViewById(ViewIds.row_text);
            text.setText(StringResources.getString(StringIds.RESET));
            view.setOnClickListener(v -> reset());
        }
    }

    /**
     * Items move by their drag handle only, and only between the two headers' places: the first
     * row (the visible header) and the reset row stay where they are.
     */
    public class DragCallback extends ItemTouchHelper.Callback {
        /**
         * Set by any accepted move, so a drag that moves several times is saved once, when it
         * ends.
         */
        private boolean m_moved;

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Only item rows move, and only up or down. Headers and the reset row get no flags,
            // and swiping is off.
            return viewHolder instanceof ItemHolder ? makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) : 0;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
            int from = source.getAdapterPosition();
            int to = target.getAdapterPosition();
            // Refusing target 0 keeps the visible header first, and refusing the reset row keeps
            // that row in its place.
            if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION || to == 0
                    || m_items.get(to) instanceof ManageableResetItem) {
                return false;
            }
            // Example: with rows [H1, A, B, H2, C, R], a move from 1 to 2 removes A to give [H1,
            // B, H2, C, R], then inserts it at 2 to give [H1, B, A, H2, C, R].
            m_items.add(to, m_items.remove(from));
            notifyItemMoved(from, to);
            m_moved = true;
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // swiping is not enabled
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (m_moved) {
                m_moved = false;
                // Posted so it runs after the touch helper has finished with the view, rather than
                // rebuilding every row inside its callback.
                recyclerView.post(ManageableItemsAdapter.this::applyListOrder);
            }
        }
    }
}
