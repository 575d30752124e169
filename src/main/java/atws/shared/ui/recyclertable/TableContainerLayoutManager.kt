package atws.shared.ui.recyclertable

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.grid.RecyclerTableLogic

/**
 * Vertical layout manager for the table rows. Resets the horizontal offset provider after every vertical scroll.
 */
class TableContainerLayoutManager(
    recyclerTableFragmentLogic: RecyclerTableLogic,
    context: Context
) : LinearLayoutManager(context, RecyclerView.VERTICAL, false) {

    private val horizontalOffsetProvider = recyclerTableFragmentLogic.offsetState

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        val scrollBy = super.scrollVerticallyBy(dy, recycler, state)
        // This runs after super and even when super scrolled 0. The distance returned is still
        // super's, unchanged.
        horizontalOffsetProvider.reset()
        return scrollBy
    }
}
