package atws.activity.layoutmanager.debug

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.grid.ColumnShadowDecoration
import app.grid.RecyclerTableLogic
import app.table.SingleItemAdapter
import atws.app.R
import atws.shared.ui.recyclertable.FullScreenTableRowLayoutManager
import atws.shared.ui.recyclertable.TableRowLayoutManager
import layout.debug.RowItemDiffCallback
import utils.inflateView

/**
 * List adapter for the debug table with two row kinds. TEST_ROW items show a horizontal cell list,
 * and FULL_SCREEN_ROW items show one item spanning the row.
 */
class LayoutManagerDebugAdapter(
    private val recyclerTableFragmentLogic: RecyclerTableLogic,
    private val listener: RowClickListener
) : ListAdapter<ILayoutManagerDebugItem, LayoutManagerDebugAdapter.ItemViewHolder>(RowItemDiffCallback) {
    private val recycledViewPool = RecyclerView.RecycledViewPool()

    init {
        // All row cell lists share this pool. Only the view type equal to TEST_ROW's id gets the
        // raised cap of 100.
        recycledViewPool.setMaxRecycledViews(ILayoutManagerDebugItem.ItemType.TEST_ROW.id, 100)
    }

    interface RowClickListener {
        fun onRowClick(rowId: String, position: Int?)
    }

    /**
     * The casts rely on getItemViewType and onCreateViewHolder mapping the same itemType to the
     * matching holder class. A mismatch throws ClassCastException here.
     */
    private fun bindRow(holder: ItemViewHolder, position: Int) {
        val item = currentList[position]
        when (item.itemType) {
            ILayoutManagerDebugItem.ItemType.TEST_ROW -> {
                (holder as TestRowViewHolder).bindRow(item as TestRow, position)
            }

            ILayoutManagerDebugItem.ItemType.FULL_SCREEN_ROW -> {
                (holder as FullScreenRowViewHolder).bindRow(item as TestFullScreenRow)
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
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // An unknown view type still gets a TestRowViewHolder, so bindRow's cast fails if the item
        // is not a TestRow.
        return when (viewType) {
            ILayoutManagerDebugItem.ItemType.TEST_ROW.id -> {
                TestRowViewHolder(parent)
            }
            ILayoutManagerDebugItem.ItemType.FULL_SCREEN_ROW.id -> {
                FullScreenRowViewHolder(parent)
            }
            else -> {
                // Default to TestRowViewHolder for any unknown view types
                TestRowViewHolder(parent)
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
        // The view type is the item type's id, so each ItemType needs a distinct id for the right
        // holder to be created.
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
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        bindRow(holder, position)
    }

    abstract inner class ItemViewHolder(parent: ViewGroup, layoutId: Int) :
        RecyclerView.ViewHolder(parent.inflateView(layoutId))

    /**
     * Each full screen holder owns its own SingleItemAdapter and inner list and does not use the
     * shared pool.
     */
    inner class FullScreenRowViewHolder(parent: ViewGroup) : ItemViewHolder(parent, R.layout.layout_manager_test_full_screen_row) {
        private val recyclerView: RecyclerView = itemView.findViewById(R.id.rvFullScreenRow)
        private val adapter: SingleItemAdapter<FullScreenItemViewHolder, TestFullScreenRow>

        init {
            adapter = SingleItemAdapter(
                // inflates into the row's parent, the lambda's own argument is not used
                createViewHolder = {
                    FullScreenItemViewHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.layout_manager_test_full_screen_item, parent, false)
                    )
                },
                bindFullScreenViewHolder = { holder, item ->
                    holder.contentView.text = item.contentText
                    holder.itemView.setOnClickListener { it ->
                        listener.onRowClick(item.id, null)
                    }
                }
            )

            recyclerView.layoutManager = FullScreenTableRowLayoutManager(recyclerTableFragmentLogic, itemView.context)
            recyclerView.adapter = adapter
            // With no animator, content updates redraw in place instead of running change
            // animations.
            recyclerView.itemAnimator = null
        }

        fun bindRow(item: TestFullScreenRow) {
            // The holder shows exactly one item, which is replaced on every bind.
            adapter.updateFullScreenItem(item)
        }

        inner class FullScreenItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val contentView: TextView = itemView.findViewById(R.id.tvContent)
        }
    }

    inner class TestRowViewHolder(parent: ViewGroup) : ItemViewHolder(parent, R.layout.layout_manager_test_row) {
        private val cellAdapter = TestCellAdapter()
        private val recyclerView = itemView.findViewById<RecyclerView>(R.id.rvRow)
        /**
         * This is the id of the row last bound here, used to tell a rebind of the same row from
         * reuse for another row.
         */
        private var lastRowId: String? = null
        init {
            recyclerView.layoutManager = TableRowLayoutManager(recyclerTableFragmentLogic = recyclerTableFragmentLogic)
            recyclerView.adapter = cellAdapter
            recyclerView.itemAnimator = null
            // Cell views that scroll out of one row can be reused by any other row.
            recyclerView.setRecycledViewPool(recycledViewPool)
            // Cell list updates do not change this list's own size, so it need not request a full
            // layout on each change.
            recyclerView.setHasFixedSize(true)
            recyclerView.addItemDecoration(
                ColumnShadowDecoration(
                    recyclerTableFragmentLogic = recyclerTableFragmentLogic,
                    context = recyclerView.context
                )
            )
        }

        fun bindRow(row: TestRow, position: Int) {
            // When the holder is reused for a different row, clearing first makes the next list
            // load as plain inserts. Otherwise the old row's cells would be diffed against
            // unrelated cells.
            if (lastRowId != row.id) {
                lastRowId = row.id
                cellAdapter.submitList(null)
            }

            // For the same row, this diffs against the previous cells, so only changed cells
            // rebind.
            cellAdapter.submitList(row.items)

            // The position is captured at bind time and reports the position from the last bind.
            itemView.setOnClickListener {
                listener.onRowClick(row.id, position)
            }
        }
    }
}
