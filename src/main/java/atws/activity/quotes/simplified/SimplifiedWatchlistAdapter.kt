/*
 * Feeds a mixed list of watchlist items into a RecyclerView, choosing a view holder per item type
 * and binding data only into contract and clarification rows. Row clicks, long presses, logo
 * requests, swipes and clarification or add-instrument taps come back through holder and swipe
 * callbacks. Each is turned from an adapter position into the item's id from currentList and
 * forwarded to RowActionListener. The init block wires the swipe helper and attaches the
 * long-press popup controller, and resetSwipeDragHelper undoes both. The selected MetricType is
 * shared by every contract row, so changing it rebinds the whole list.
 */
package atws.activity.quotes.simplified

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.activity.quotes.simplified.ContractClarificationRow
import atws.shared.activity.quotes.simplified.ISimplifiedWatchlistItem
import atws.shared.activity.quotes.simplified.SimplifiedWatchlistRowData
import atws.shared.app.BaseClient
import atws.shared.util.BaseUIUtil
import app.contracts.SecurityType
import app.events2.LongPressPopupController
import atws.activity.quotes.longpresspopup.WatchlistLongPressPopupItem as LongPressPopupItem
import utils.RecyclerItemTouchHelper
import utils.SwipeActionCallback
import utils.inflateView

class SimplifiedWatchlistAdapter(
    private val recyclerView: RecyclerView,
    private val listener: RowActionListener,
    private val dataProvider: RowDataProvider,
    private var metricType: MetricType,
    private val longPressPopupViewLogic: LongPressPopupController,
    screenType: SimplifiedWatchlistScreenType
) : ListAdapter<ISimplifiedWatchlistItem, RecyclerView.ViewHolder>(TradeResult.DIFF_CALLBACK),
    SwipeActionCallback.SwipeListener {
    /**
     * Built once in init from the screen type and kept so that resetSwipeDragHelper detaches the
     * same instance.
     */
    private val swipeDragHelper: SwipeActionCallback

    companion object{
        /**
         * Lives in the companion, so it is shared by every adapter instance in the process: once
         * the first callback given to attachToRecyclerView sets it, later adapters skip the intro
         * even if the feature hint would still allow it.
         */
        private var swipeIntroShown = false
    }

    init {
        // The left action exists only when the screen allows the full-screen chart entry point.
        // The swipe hint points the same way: to the chart action when there is one.
        swipeDragHelper =
            SwipeActionCallback(
                this,
                SwipeActionCallback.SwipeActions(
                    endAction = if (screenType.allowFullScreenChartEntryPoint()) SwipeActionCallback.SwipeAction.createLeftAction(recyclerView.context) else null,
                    startAction = SwipeActionCallback.SwipeAction.createAltAction(recyclerView.context),
                    hintDirection = if (screenType.allowFullScreenChartEntryPoint()) 32 else 16
                )
            )
        // Registers the swipe callback with the RecyclerView; the canSwipe and onSwipe overrides
        // below decide what each row allows.
        RecyclerItemTouchHelper.create(recyclerView, swipeDragHelper)
        // The intro is attached only when this process has not yet recorded it and the feature
        // hints still want it shown; the two callbacks record those two facts separately.
        if (!swipeIntroShown && BaseClient.getInstance().getFeatureHints().shouldShow(screenType.swipeIntroDescriptorId())) {
            swipeDragHelper.attachToRecyclerView(
                recyclerView,
                { swipeIntroShown = true },
                { BaseClient.getInstance().getFeatureHints().markShown(screenType.swipeIntroDescriptorId()) }
            )
        }
        // Attached here and detached again in resetSwipeDragHelper.
        longPressPopupViewLogic.attach()
    }

    fun setMetricType(
        newMetricType: MetricType
    ) {
        // The check avoids a full rebind when the same metric is set again; every contract row is
        // bound with the metric, so all rows must be rebound rather than one item.
        if (newMetricType != metricType) {
            metricType = newMetricType
            notifyDataSetChanged()
        }
    }

    fun resetSwipeDragHelper() {
        swipeDragHelper.detachFromRecyclerView(recyclerView)
        longPressPopupViewLogic.detach()
    }

    /**
     * Shared by every contract row holder; the holder checks positions against NO_POSITION before
     * calling, and they are turned into ids here from currentList.
     */
    private val rowActions = object : SimplifiedWatchlistRowViewHolder.RowInteractionListener {
        override fun onRowLongPress(position: Int, anchor: View) {
            // The id is captured at press time, so a popup entry chosen later is reported for this
            // row even if the list changed meanwhile; items are passed as a function, leaving it
            // to the controller when to ask dataProvider for them.
            val itemId = currentList[position].id
            val items = { dataProvider.getPopupItems(itemId) }
            val onClick = { popupItemId: String -> listener.onPopupItemSelected(itemId, popupItemId) }

            longPressPopupViewLogic.showPopup(items, onClick, anchor)
        }

        override fun onLogoLoaded(itemId: String, position: Int, secType: SecurityType, logoTheme: String) {
            listener.onLogoRequested(itemId, position, secType, logoTheme)
        }

        override fun onRowClick(position: Int) {
            val item = currentList[position]
            // Only contract rows report taps; every other item type is ignored.
            if (item.itemType != ISimplifiedWatchlistItem.ItemType.CONTRACT) return

            listener.onContractTapped(item.id)
        }

        override fun onMetricClick() {
            listener.onFullScreenChartClicked()
        }
    }

    /**
     * The item type's id doubles as the view type, and onCreateViewHolder maps it back to a holder
     * class.
     */
    override fun getItemViewType(position: Int): Int = currentList[position].itemType.id

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseRowViewHolder {
        // Unknown view types fall back to the contract row holder; bindItem then leaves such a row
        // unbound, because only CONTRACT and CONTRACT_CLARIFICATION items get data.
        return when (viewType) {
            ISimplifiedWatchlistItem.ItemType.CONTRACT.id -> SimplifiedWatchlistRowViewHolder(parent, rowActions)
            ISimplifiedWatchlistItem.ItemType.GFIS.id -> GfisViewHolder(parent)
            ISimplifiedWatchlistItem.ItemType.CONTRACT_CLARIFICATION.id -> ContractClarificationViewHolder(parent)
            ISimplifiedWatchlistItem.ItemType.ADD_INSTRUMENT.id -> AddInstrumentViewHolder(parent)
            ISimplifiedWatchlistItem.ItemType.GFIS_WITH_BRAND_LABEL.id -> GfisWithBrandLabelViewHolder(parent)
            else -> SimplifiedWatchlistRowViewHolder(parent, rowActions)

        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        bindItem(holder as BaseRowViewHolder, position)
    }

    fun bindItem(holder: BaseRowViewHolder, position: Int) {
        val item = currentList[position]
        val type = item.itemType
        // The casts hold because each holder was created for the same item type's id; GFIS,
        // GFIS-with-label and add-instrument rows are static layouts with nothing to bind.
        when (type) {
            ISimplifiedWatchlistItem.ItemType.CONTRACT ->
                (holder as SimplifiedWatchlistRowViewHolder).bind(item as SimplifiedWatchlistRowData, metricType)
            ISimplifiedWatchlistItem.ItemType.CONTRACT_CLARIFICATION ->
                (holder as ContractClarificationViewHolder).bindClarification(item as ContractClarificationRow)
            else -> Unit
        }
    }

    /**
     * Reordering by drag is turned off: moves are refused and no row is draggable.
     */
    override fun onItemMove(
        fromPosition: Int,
        toPosition: Int
    ): Boolean = false

    override fun isDraggable(position: Int): Boolean = false

    /**
     * Swipes are allowed on contract rows only, and the listener decides per id; the start
     * direction asks canSwipe, while the end direction asks canDrag.
     */
    override fun canSwipeStart(position: Int): Boolean {
        val item = currentList[position]
        if (item.itemType != ISimplifiedWatchlistItem.ItemType.CONTRACT) return false

        return listener.canSwipe(item.id)
    }

    override fun canSwipeEnd(position: Int): Boolean {
        val item = currentList[position]
        if (item.itemType != ISimplifiedWatchlistItem.ItemType.CONTRACT) return false

        return listener.canDrag(item.id)
    }

    /**
     * A start swipe asks for deletion of the item, while an end swipe reports it through
     * onItemRemoved.
     */
    override fun onSwipeStart(position: Int) {
        listener.onItemDeleteRequested(currentList[position].id)
    }

    override fun onSwipeEnd(position: Int) {
        listener.onItemRemoved(currentList[position].id)
    }

    /**
     * Any change of the swipe idle state, in either direction, closes an open long-press popup, so
     * the popup does not stay anchored to a row being swiped.
     */
    override fun onIdleChanged(
        isIdle: Boolean
    ) {
        longPressPopupViewLogic.dismissPopup()
    }

    /**
     * Supplies the long-press popup entries for a row id.
     */
    interface RowDataProvider {
        fun getPopupItems(itemId: String): List<utils.popup.GeneralPopupListItem>
    }

    /**
     * Receives user actions from the list as item ids rather than positions, and answers the
     * per-item swipe checks.
     */
    interface RowActionListener {
        fun onItemRemoved(itemId: String)

        fun onItemDeleteRequested(itemId: String)

        fun onClarificationDismissed(itemId: String)

        fun onAddInstrumentRequested()

        fun onFullScreenChartClicked()

        fun onPopupItemSelected(itemId: String, popupItemId: String)

        fun onLogoRequested(itemId: String, position: Int, secType: SecurityType?, logoTheme: String)

        fun onContractTapped(itemId: String)

        fun canSwipe(itemId: String): Boolean

        fun canDrag(itemId: String): Boolean
    }

    inner class GfisViewHolder(parent: ViewGroup) : BaseRowViewHolder(parent, R.layout.gfis_row_common)

    inner class GfisWithBrandLabelViewHolder(parent: ViewGroup) : BaseRowViewHolder(parent, R.layout.gfis_with_brand_label_row)

    inner class ContractClarificationViewHolder(parent: ViewGroup) :
        BaseRowViewHolder(parent, R.layout.contract_clarification_row) {
        private val clarificationText: TextView = itemView.requireViewById(R.id.contract_clarification_text)

        init {
            itemView.requireViewById<View>(R.id.dismiss_clarification).setOnClickListener {
                // The position is read at click time; NO_POSITION means the holder has no current
                // adapter position, so the click is dropped.
                val position = bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener

                listener.onClarificationDismissed(currentList[position].id)
            }
        }

        fun bindClarification(item: ContractClarificationRow) {
            // The item text is HTML, converted to spans and set as SPANNABLE.
            clarificationText.setText(BaseUIUtil.htmlToSpanned(item.text), TextView.BufferType.SPANNABLE)
        }
    }

    inner class AddInstrumentViewHolder(parent: ViewGroup) : BaseRowViewHolder(parent, R.layout.add_instrument_row) {
        init {
            // No item id is needed here, so the click does not look up a position.
            itemView.requireViewById<View>(R.id.addInstrument).setOnClickListener {
                listener.onAddInstrumentRequested()
            }
        }
    }

    /**
     * Common base for every holder; it inflates the given layout resource against the parent.
     */
    abstract class BaseRowViewHolder(
        parent: ViewGroup,
        @LayoutRes resId: Int
    ) : RecyclerView.ViewHolder(parent.inflateView(resId))
}
