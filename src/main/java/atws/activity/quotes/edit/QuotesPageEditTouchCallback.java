/*
 * Turns ItemTouchHelper events on the edit list into RowTouchListener calls for drag start,
 * position change, drag end and swipe. Dragging is up or down only, and must be started explicitly
 * because long-press dragging is off. Swiping left or right works only when swipeEnabled is true;
 * the one-argument constructor leaves it false.
 */
package atws.activity.quotes.edit;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class QuotesPageEditTouchCallback extends ItemTouchHelper.Callback {

    public final RowTouchListener listener;

    public final boolean swipeEnabled;

    public QuotesPageEditTouchCallback(RowTouchListener listener) {
        this(listener, false);
    }

    public QuotesPageEditTouchCallback(RowTouchListener listener, boolean swipeEnabled) {
        this.listener = listener;
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof QuoteEditAdapter.EditViewHolder) {
            QuoteEditAdapter.EditViewHolder handle = (QuoteEditAdapter.EditViewHolder) viewHolder;
            listener.onDragEnded(handle);
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Swipe directions are declared, but ItemTouchHelper only swipes when
        // isItemViewSwipeEnabled returns true.
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning true accepts the move, so the listener must move its data to keep positions in
        // step with the views.
        listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any non-idle state, drag or swipe, reports onDragStarted before the superclass handles
        // it.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof QuoteEditAdapter.EditViewHolder) {
            QuoteEditAdapter.EditViewHolder handle = (QuoteEditAdapter.EditViewHolder) viewHolder;
            listener.onDragStarted(handle);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (viewHolder instanceof QuoteEditAdapter.EditViewHolder) {
            listener.onItemSwiped(viewHolder.getAdapterPosition(), (QuoteEditAdapter.EditViewHolder) viewHolder);
        }
    }

    public interface RowTouchListener {
        void onDragStarted(QuoteEditAdapter.EditViewHolder handle);

        void onItemMoved(int fromPos, int toPos);

        void onDragEnded(QuoteEditAdapter.EditViewHolder handle);

        void onItemSwiped(int pos, QuoteEditAdapter.EditViewHolder handle);
    }
}
