package atws.activity.layoutmanager.debug

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import layout.debug.HeaderCellDiffCallback
import utils.inflateView

/**
 * Adapter for the header row of the debug table, with a single header cell type.
 */
class TestHeaderCellAdapter() :
    ListAdapter<ILayoutManagerDebugHeaderCell, TestHeaderCellAdapter.HeaderCellViewHolder>(HeaderCellDiffCallback) {

    /**
     * The cast relies on HEADER_CELL items always being TestHeaderCell and on the matching holder
     * being created for that type.
     */
    private fun bindHeaderCell(holder: HeaderCellViewHolder, position: Int) {
        val item = currentList[position]
        when (item.itemType) {
            ILayoutManagerDebugHeaderCell.ItemType.HEADER_CELL -> {
                (holder as TestHeaderCellViewHolder).bind(item as TestHeaderCell)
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
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderCellViewHolder {
        // Unknown view types also get a TestHeaderCellViewHolder, so an item of another type would
        // fail the cast in bindHeaderCell.
        return when (viewType) {
            ILayoutManagerDebugHeaderCell.ItemType.HEADER_CELL.id -> {
                TestHeaderCellViewHolder(parent)
            }

            else -> {
                // Default to TestHeaderViewHolder for any unknown view types
                TestHeaderCellViewHolder(parent)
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
        // The view type is the header cell type's id, so ids must stay distinct if more header
        // types are added.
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
    override fun onBindViewHolder(holder: HeaderCellViewHolder, position: Int) {
        bindHeaderCell(holder, position)
    }

    inner class TestHeaderCellViewHolder(parent: ViewGroup) :
        HeaderCellViewHolder(parent, R.layout.layout_manager_test_header_cell) {
        private val textView: TextView = itemView.findViewById(R.id.tvHeader)

        fun bind(item: TestHeaderCell) {
            // Header text is the cell value as is, for example "header0".
            textView.text = item.value
        }
    }

    /**
     * Inflates layoutId into the parent. Subclasses supply the layout id and look up their views.
     */
    inner abstract class HeaderCellViewHolder(parent: ViewGroup, layoutId: Int) :
        RecyclerView.ViewHolder(parent.inflateView(layoutId))
}
