/*
 * Backs an editable RecyclerView list whose rows can be toggled selected and dragged into a new
 * order. A touch callback drives onDragStarted, onItemMoved and onDragEnded, and each move
 * reorders the shared items list in place before notifying the RecyclerView. View holders send
 * clicks to toggleItem, which flips the item's selected flag and reports through
 * EditAdapterListener.onSelectionChanged. A press on the rearrange handle asks the listener to
 * start a drag. FixedEditViewHolder rows take neither action.
 */
package atws.activity.quotes.edit;

import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.ui.table.Selectable;
import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;

import utils.CollectionUtils;

public abstract class QuoteEditAdapter<T extends Selectable> extends RecyclerView.Adapter implements QuotesPageEditTouchCallback.RowTouchListener {
    /**
     * The list passed to the constructor is kept as is, so moves and selection changes are visible
     * to anything else holding it.
     */
    public ArrayList<T> items;

    public final EditAdapterListener listener;

    public QuoteEditAdapter(ArrayList<T> items, EditAdapterListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onDragStarted(QuoteEditAdapter.EditViewHolder holder) {
        holder.setHighlighted(true);
    }

    @Override
    public void onItemMoved(int from, int to) {
        // The data is reordered before the notification so that rows rebound afterwards read the
        // new order.
        CollectionUtils.moveElement(items, from, to);
        notifyItemMoved(from, to);
    }

    @Override
    public void onDragEnded(QuoteEditAdapter.EditViewHolder holder) {
        holder.setHighlighted(false);
    }

    /** A swipe removes nothing here; adapters whose rows react to swipes override this. */
    @Override
    public void onItemSwiped(int pos, QuoteEditAdapter.EditViewHolder handle) {
    }

    public final int getDataSize() {
        return items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public EditAdapterListener getListener() {
        return listener;
    }

    /**
     * A null item is ignored and fires no callback. Otherwise the flag flips, so two clicks
     * restore the old state. The listener may be null.
     */
    public void toggleItem(Selectable item) {
        if (item != null) {
            item.setSelected(!item.isSelected());
            if (listener != null) {
                listener.onSelectionChanged();
            }
        }
    }

    public ArrayList<T> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** A click on the row at the position selects or deselects its item. */
    public void onItemClick(int position, EditViewHolder<T> vh) {
        vh.select(getItem(position));
    }

    /**
     * Inner rather than static, so select can reach the enclosing adapter's toggleItem.
     */
    public class EditViewHolder<I extends T> extends RecyclerView.ViewHolder {

        public final View root;

        public final EditAdapterListener listener;
        public final int backgroundColor;
        public final View rearrangeButton;

        public EditViewHolder(View view, EditAdapterListener listener) {
            super(view);
            root = view;
            rearrangeButton = view.findViewById(R.id.ImageButtonRearrange);
            // Resolved once here. setHighlighted paints it during a drag and clears the background
            // to null afterwards.
            backgroundColor = BaseUIUtil.resolveThemeColor(view, android.R.attr.windowBackground);
            this.listener = listener;
        }

        public void bind(final I item) {
            // When canSelect is false no click listener is set here. When canRearrange is false
            // the handle is hidden, and a layout without a handle view is skipped.
            if (canSelect(item)) {
                root.setOnClickListener(view -> onRootClick(item, view));
            }

            if (rearrangeButton != null) {
                if (canRearrange(item)) {
                    rearrangeButton.setOnTouchListener((v, event) -> onRearrangeTouch(v, event));
                } else {
                    BaseUIUtil.setVisible(rearrangeButton, false);
                }
            }
        }

        public boolean canSelect(Selectable item) {
            return true;
        }

        public boolean canRearrange(Selectable item) {
            return true;
        }

        public final void onRootClick(Selectable item, View view) {
            select(item);
        }

        public final boolean onRearrangeTouch(View v, MotionEvent event) {
            // Only the initial press starts a drag. Returning false leaves the event unconsumed
            // for other handlers.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                listener.onStartDrag(this);
            }
            return false; // don't consume
        }

        public void select(Selectable item) {
            toggleItem(item);
        }

        public void setHighlighted(boolean highlighted) {
            root.setBackground(highlighted ? new ColorDrawable(backgroundColor) : null);
        }

    }

    /**
     * Rows of this kind can't be clicked to select and show no rearrange handle, because bind
     * checks both hooks.
     */
    public class FixedEditViewHolder extends EditViewHolder {
        public FixedEditViewHolder(View view, EditAdapterListener listener) {
            super(view, listener);
        }

        @Override
        public boolean canSelect(Selectable item) {
            return false;
        }

        @Override
        public boolean canRearrange(Selectable item) {
            return false;
        }
    }

    /**
     * onShown and onDismissed3 do nothing by default. Implementers must supply onSelectionChanged
     * and onStartDrag.
     */
    public interface EditAdapterListener {
        default void onShown() {

        }

        void onSelectionChanged();

        default void onDismissed3() {

        }

        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

}
