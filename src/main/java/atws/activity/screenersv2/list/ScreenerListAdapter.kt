/*
 * Adapts a list of screener items into RecyclerView rows, reading the list fresh through
 * listProvider on every count, type, bind and click lookup. A screener row's holder nests three
 * RecyclerViews: a horizontally laid out table of cells driven by TableCellAdapter, and two
 * single-item strips of which only one is visible per bind. A strip holding a bottom divider shows
 * when the row has no contract description. A strip showing the description text shows when it has
 * one. All table row recyclers share one RecycledViewPool sized from the screen height. Clicks and
 * header actions are routed to the listener that listenerProvider returns at the moment of the
 * event.
 */
package atws.activity.screenersv2.list

import app.table.SingleItemAdapter
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.view.updateLayoutParams
import androidx.core.view.updateMarginsRelative
import androidx.recyclerview.widget.RecyclerView
import app.grid.RecyclerTableLogic
import app.logging.StringUtils
import atws.app.R
import atws.shared.ui.recyclertable.RecyclerTableBinder
import atws.shared.ui.recyclertable.celladapter.ITableCell
import atws.shared.ui.recyclertable.celladapter.TableCellAdapter
import atws.shared.util.BaseUIUtil
import resources.dimenPixels
import utils.getItemForHolder
import utils.inflateView

/**
 * Adapter that displays the Screener V2 list.
 */
class ScreenerListAdapter(
    private val recyclerTableFragmentLogic: RecyclerTableLogic,
    private val listenerProvider: () -> ContractClickListener,
    private val listProvider: () -> List<IScreenerListItem>,
    context: Context
) : RecyclerView.Adapter<ScreenerListAdapter.RowViewHolder>() {
    /**
     * One pool shared by every row's cell recycler, so scrolled-away rows hand their cell views to
     * newly bound rows instead of each row keeping its own.
     */
    private val recycledViewPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool().apply {
        // Integer division runs before the multiply: a 2000 px screen with 100 px rows gives 2000
        // / 100 * 5 = 100 views kept per cell type.
        val visibleItems = BaseUIUtil.getScreenHeight(context) / dimenPixels(R.dimen.default_table_row_height) * 5
        ITableCell.ItemType.entries.forEach { type -> setMaxRecycledViews(type.id, visibleItems) }
    }

    /**
     * Callback surface for row clicks, adding contract clicks to the header actions
     * TableCellAdapter already reports.
     */
    interface ContractClickListener : TableCellAdapter.HeaderActionListener {
        fun onContractClick(contractId: String)
    }

    /**
     * Draws a row in the screener table. Holds a [RecyclerView] which renders the cells using [TableCellAdapter].
     */
    internal inner class ScreenerRowViewHolder(parent: ViewGroup) :
        RowViewHolder(parent, R.layout.table_row_with_contract_description) {
        /**
         * Recycler for the row's cells; it is bound to the shared pool in init.
         */
        private val rowRecycler = itemView.requireViewById<RecyclerView>(R.id.rvRow)

        /**
         * Holds the cells of the bound row.
         */
        private var details: List<ITableCell> = emptyList()

        /**
         * Renders the cells of the bound row.
         */
        @Suppress("LeakingThis")
        private val rowAdapter: TableCellAdapter = TableCellAdapter({ listenerProvider() }, rowRecycler, false, { details })

        /**
         * Recycler for the bottom strip with only a divider, shown when the description is empty.
         */
        private val shadowRecycler = itemView.requireViewById<RecyclerView>(R.id.rvFullScreenRowWithShadow)

        @Suppress("LeakingThis")
        val bottomAdapter = SingleItemAdapter<BottomPartViewHolder, ScreenerRow>(
            {
                BottomPartViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.table_row_bottom_part_view_holder, parent, false)
                )
            },
            { holder, item -> holder.divider.visibility = if (item.needsDivider) View.VISIBLE else View.GONE }
        )
        /**
         * Recycler for the strip showing the contract description, shown when the description is
         * non-empty.
         */
        private val fullScreenRecycler = itemView.requireViewById<RecyclerView>(R.id.rvFullScreenRow)

        @Suppress("LeakingThis")
        val fullScreenAdapter = SingleItemAdapter<FullScreenRowViewHolder, ScreenerRow>(
            {
                FullScreenRowViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.contract_details_full_screen_row_view_holder_with_divider, parent, false)
                )
            },
            { holder, item ->
                holder.text.text = item.contractDescription
                val lp = holder.text.layoutParams as MarginLayoutParams
                // Margins are written back only when they differ, so rebinding an unchanged row
                // does not reassign layout params.
                if (lp.marginStart != item.contractDescriptionHorizontalMargin || lp.marginEnd != item.contractDescriptionHorizontalMargin) {
                    val start = item.contractDescriptionHorizontalMargin
                    val top = lp.topMargin
                    val end = item.contractDescriptionHorizontalMargin
                    val bottom = lp.bottomMargin
                    lp.updateMarginsRelative(start, top, end, bottom)
                    holder.text.layoutParams = lp
                }
                holder.divider.visibility = if (item.needsDivider) View.VISIBLE else View.GONE
            }
        )

        /**
         * Fills the row's cells and picks which strip to show. An empty description gives zero
         * bottom padding on the cells and the divider-only strip; otherwise bottom padding is
         * applied and the description strip is used.
         */
        fun bind(item: ScreenerRow) {
            val descriptionEmpty = StringUtils.isEmpty(item.contractDescription)
            // Set before the padding update and any refresh, because rowAdapter reads cells
            // through the details lambda.
            details = item.cells

            val paddingTop = dimenPixels(R.dimen.default_table_cell_padding_top)
            val bottomPadding = if (descriptionEmpty) 0 else dimenPixels(R.dimen.default_table_cell_padding_bottom)
            // When updatePadding returns false, cells from position 0 through the current column
            // count are redrawn so they pick up the new row's data.
            if (!rowAdapter.updatePadding(paddingTop, bottomPadding)) {
                rowAdapter.notifyItemRangeChanged(0, recyclerTableFragmentLogic.columnWidthData.columnWidthList.size)
            }
            shadowRecycler.visibility = if (descriptionEmpty) View.VISIBLE else View.GONE
            if (descriptionEmpty) bottomAdapter.updateFullScreenItem(item)
            fullScreenRecycler.visibility = if (descriptionEmpty) View.GONE else View.VISIBLE
            if (!descriptionEmpty) fullScreenAdapter.updateFullScreenItem(item)

        }

        /**
         * Applies only when the table logic reports a first-column margin. It runs from the strip
         * holders' init, so it takes effect once per created holder, not on every bind.
         */
        private fun updateMarginStart(view: View) {
            if (recyclerTableFragmentLogic.columnWidthData.isFirstColumnMargin) {
                view.updateLayoutParams<MarginLayoutParams> {
                    marginStart = dimenPixels(R.dimen.screener_horizontal_padding)
                }
            }
        }

        /**
         * Ties all three recyclers to the same table logic; only the cell recycler gets the shared
         * view pool.
         */
        init {
            with(RecyclerTableBinder) {
                bindTable(rowRecycler, rowAdapter, recyclerTableFragmentLogic, recycledViewPool)
                bindFullScreen(shadowRecycler, bottomAdapter, recyclerTableFragmentLogic, true)
                bindFullScreen(fullScreenRecycler, fullScreenAdapter, recyclerTableFragmentLogic)
            }
            // Looks up the item at this holder's current position in the current list; if no item
            // is found, the click does nothing.
            itemView.setOnClickListener { this@ScreenerRowViewHolder.getItemForHolder<ScreenerRow>(listProvider())?.let { listenerProvider().onContractClick(it.id) } }
        }

        inner class BottomPartViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val divider: View = itemView.requireViewById(R.id.divider)

            init {
                updateMarginStart(divider)
            }
        }

        inner class FullScreenRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val text: TextView = itemView.requireViewById(R.id.tvContent)
            val divider: View = itemView.requireViewById(R.id.divider)

            init {
                updateMarginStart(divider)
            }
        }
    }

    /**
     * Inflates its layout only; bindItem binds no data into it.
     */
    internal inner class GfisRowViewHolder(parent: ViewGroup) : RowViewHolder(parent, R.layout.gfis_row_common)

    abstract inner class RowViewHolder(parent: ViewGroup, @LayoutRes layoutId: Int) :
        RecyclerView.ViewHolder(parent.inflateView(layoutId)) {
    }

    /**
     * The casts hold because onCreateViewHolder builds a ScreenerRowViewHolder for the
     * SCREENER_ROW type id that getItemViewType reports. Items of other types are left unbound.
     */
    fun bindItem(holder: RowViewHolder, position: Int) {
        val item = listProvider()[position]
        when (item.itemType) {
            IScreenerListItem.ItemType.SCREENER_ROW -> (holder as ScreenerRowViewHolder).bind(item as ScreenerRow)
            else -> Unit
        }
    }

    /**
     * Unknown type ids fall back to a screener row holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder = when (viewType) {
        IScreenerListItem.ItemType.SCREENER_ROW.id -> ScreenerRowViewHolder(parent)
        IScreenerListItem.ItemType.GFIS_ROW.id -> GfisRowViewHolder(parent)
        else -> ScreenerRowViewHolder(parent)
    }

    override fun getItemCount(): Int = listProvider().size

    override fun getItemViewType(position: Int): Int = listProvider()[position].itemType.id

    override fun onBindViewHolder(holder: RowViewHolder, position: Int) = bindItem(holder, position)
}
