package atws.activity.layoutmanager.debug

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import layout.debug.CellDiffCallback
import utils.inflateView

/**
 * Cell text is built by string concatenation, which this lint check flags.
 */
@SuppressLint("SetTextI18n")
class TestCellAdapter() : ListAdapter<ILayoutManagerDebugCell, TestCellAdapter.CellViewHolder>(
    CellDiffCallback
) {

    /**
     * The cast relies on TEST_CELL items always being TestCell and on onCreateViewHolder creating
     * a TestCellViewHolder for that type.
     */
    private fun bindCell(holder: CellViewHolder, position: Int) {
        val item = currentList[position]
        when (item.itemType) {
            ILayoutManagerDebugCell.ItemType.TEST_CELL -> {
                (holder as TestCellViewHolder).bind(item as TestCell)
            }
        }
    }

    /**
     * Creates a ViewHolder for the specified view type.
     *
     * This method is called when RecyclerView needs to create a new ViewHolder.
     * It inflates the appropriate layout based on the view type and creates
     * the corresponding ViewHolder instance.
     *
     * @param parent The ViewGroup into which the new View will be added after
     *               it is bound to an adapter position
     * @param viewType The view type of the new View, as returned by getItemViewType
     * @return A new ViewHolder that holds a View of the given view type
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellViewHolder {
        // Every view type, known or not, gets a TestCellViewHolder, since there is one cell type.
        return when (viewType) {
            ILayoutManagerDebugCell.ItemType.TEST_CELL.id -> {
                TestCellViewHolder(parent)
            }

            else -> {
                // Default to TestCellViewHolder for any unknown view types
                TestCellViewHolder(parent)
            }
        }
    }

    /**
     * Return the view type of the item at position for the purposes
     * of view recycling.
     *
     * @param position Position to query
     * @return integer value identifying the type of the view needed to represent the item at position.
     */
    override fun getItemViewType(position: Int): Int {
        // The view type is the cell type's id, which must stay distinct per type if more types are
        // added.
        val item = currentList[position]
        return item.itemType.id
    }

    /**
     * Called by RecyclerView to display the data at the specified position.
     *
     * This method should update the contents of the ViewHolder to reflect the item
     * at the given position.
     *
     * @param holder The ViewHolder which should be updated to represent the contents
     *               of the item at the given position
     * @param position The position of the item within the adapter's data set
     */
    override fun onBindViewHolder(holder: CellViewHolder, position: Int) {
        bindCell(holder, position)
    }

    inner class TestCellViewHolder(parent: ViewGroup) : CellViewHolder(parent, R.layout.layout_manager_test_cell) {
        private val textView: TextView = itemView.findViewById(R.id.tvCell)

        fun bind(item: TestCell) {
            // The text is value, a space, then mktDataValue. Before any poll mktDataValue is
            // empty, so cell "3-7" shows as "3-7 "; after an update it shows like "3-7 12".
            textView.text = "${item.value} ${item.mktDataValue}"
        }
    }

    /**
     * Inflates layoutId inside the parent. Subclasses only pick the layout and find their views.
     */
    abstract inner class CellViewHolder(parent: ViewGroup, layoutId: Int) :
        RecyclerView.ViewHolder(parent.inflateView(layoutId))
}
