package utils

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Built only through create, which wires the swipe-complete listener.
 */
class RecyclerItemTouchHelper private constructor(
    val recyclerView: RecyclerView, itemTouchHelperCallback: SwipeActionCallback
) : ItemTouchHelper(itemTouchHelperCallback), SwipeActionCallback.SwipeCompleteListener {

    /**
     * Detaching and reattaching drops the helper's state for the finished swipe. Resetting
     * translationX puts the row back instead of leaving it slid off.
     */
    override fun onItemSwiped(viewHolder: RecyclerView.ViewHolder) {
        // This line detaches the recyclerview
        attachToRecyclerView(null)
        // This line attaches it again
        attachToRecyclerView(recyclerView)
        viewHolder.itemView.translationX = 0.0f
    }

    companion object {

        /**
         * A convenience factory method that creates an instance of RecyclerItemTouchHelper and
         * attaches it to the provided recyclerView.
         */
        @JvmStatic
        fun create(
            recyclerView: RecyclerView,
            itemTouchHelperCallback: SwipeActionCallback,
        ): RecyclerItemTouchHelper {
            val ret = RecyclerItemTouchHelper(recyclerView, itemTouchHelperCallback)
            // Routes completed swipes from the callback back to onItemSwiped.
            itemTouchHelperCallback.setSwipeCompleteListener(ret)
            ret.attachToRecyclerView(recyclerView)
            return ret
        }
    }
}
