/*
 * Shows alert rows in a RecyclerView and turns user gestures into callbacks. Row taps go to
 * onItemClick, switch toggles go to onSwitch, select-button changes go to onSelect, and a start
 * swipe removes the row and passes its conId to onDelete. The constructor attaches a swipe helper
 * to the given RecyclerView, with this adapter as its listener. Selection mode is shared state
 * read by every bind: it disables switches and row clicks and shows the select buttons.
 */
package atws.activity.alerts

import app.alert.AlertOrder
import app.alert.AlertStatusInfo
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.ui.SilentSwitchCompat
import app.base3.LiveOrderRow
import utils.RecyclerItemTouchHelper
import utils.SwipeActionCallback
import resources.StringResources
import java.util.concurrent.atomic.AtomicBoolean

class AlertsAdapter(
    private val onItemClick: (LiveOrderRow) -> Unit,
    private val onSwitch: (LiveOrderRow, Boolean, CompoundButton) -> Unit,
    private val onDelete: (Long) -> Unit,
    private val onSelect: (AlertRowWrapper, Boolean) -> Unit,
    recyclerView: RecyclerView,
) : RecyclerView.Adapter<AlertsAdapter.AlertViewHolder>(), SwipeActionCallback.SwipeListener {


    /**
     * Backing list read by getItemCount and bind; onSwipeStart also removes entries from it
     * directly.
     */
    val items = mutableListOf<AlertRowWrapper>()
    private var selectionMode: Boolean = false
    /**
     * True while a swipe deletion is in progress; canSwipeStart and onSwipeStart refuse further
     * deletions until the handler clears it.
     */
    private val pendingDelete = AtomicBoolean(false)
    private val handler = Handler(Looper.getMainLooper())

    init {
        val swipeAction = SwipeActionCallback.SwipeAction.createRightAction(recyclerView.context)
        RecyclerItemTouchHelper.create(
            recyclerView,
            SwipeActionCallback(this, SwipeActionCallback.SwipeActions(null, swipeAction, null))
        )
    }

    /**
     * Rebinds every row only when the mode actually changes, because each row's enabled and
     * visible state is derived from it during bind.
     */
    fun setSelectionMode(inSelectMode: Boolean) {
        if (selectionMode != inSelectMode) {
            selectionMode = inSelectMode
            notifyDataSetChanged()
        }
    }

    /**
     * Replaces the contents in place and makes no notify call itself.
     */
    fun setItems(items: List<AlertRowWrapper>) {
        this.items.clear()
        this.items.addAll(items)
    }

    fun bindItem(holder: AlertViewHolder, position: Int) {
        holder.bind(items[position])
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlertViewHolder {
        return AlertViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.alerts_v2_list_row, parent, false)
        )
    }

    override fun onBindViewHolder(holder: AlertViewHolder, position: Int) = bindItem(holder, position)

    override fun getItemCount(): Int = items.size
    override fun onSwipeEnd(position: Int) = Unit

    override fun canSwipeEnd(position: Int): Boolean = false

    override fun isDraggable(position: Int): Boolean = false

    /**
     * A swipe is offered only outside selection mode, with no deletion pending, and for a position
     * that still exists in items.
     */
    override fun canSwipeStart(position: Int): Boolean {
        return !selectionMode
                && !pendingDelete.get()
                && position in items.indices
    }

    override fun onItemMove(
        fromPosition: Int,
        toPosition: Int
    ): Boolean = false

    override fun onSwipeStart(position: Int) {

        if (position !in items.indices)
            return

        // A row whose conId is null is left in the list and no deletion is requested.
        val orderId = items[position].data.conId ?: return

        // getAndSet claims the deletion atomically; if another one is already pending, the swiped
        // row is redrawn so its view slides back instead of being removed.
        if (pendingDelete.getAndSet(true)) {
            notifyItemChanged(position) // return item back to ui
            return
        }
        // The row is removed and animated out locally before onDelete runs.
        items.removeAt(position)
        notifyItemRemoved(position)

        onDelete(orderId)

        // After 150 ms on the main thread swipes are allowed again, so a second swipe inside that
        // window is rejected.
        handler.postDelayed({ pendingDelete.set(false) }, 150)
    }

    inner class AlertViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.requireViewById(R.id.alert_name)
        val descriptionView: TextView = view.requireViewById(R.id.alert_description)
        val switchView: SilentSwitchCompat = view.requireViewById(R.id.alert_switch)
        val switchLayout: View = view.requireViewById(R.id.alert_switch_layout)
        val statusIcon: ImageView = view.requireViewById(R.id.iv_status)
        val selectButton: CompoundButton = view.requireViewById(R.id.btn_select)

        fun bind(rowWrapper: AlertRowWrapper) {
            with(rowWrapper.data) {
                titleView.text = this.liveOrderText

                val alert: AlertOrder? = liveOrder
                descriptionView.text = alert?.securityKey
                    ?: StringResources.getString(R.string.UNKNOWN_CONDITION)

                // For example, with a null alert both comparisons are false, so the switch is
                // disabled and unchecked; a take-profit alert that is hidden stays enabled.
                val shouldBeEnabled = alert?.isTakeProfit == false || alert?.isHidden == true
                switchView.isEnabled = shouldBeEnabled && !selectionMode
                val active = shouldBeEnabled && alert?.isStopLoss == true

                // The checked state is applied before this bind attaches its own switch listener.
                switchView.setCheckedSilently(active)

                // The icon is shown only when the factory returns a status with a color; otherwise
                // it is hidden.
                AlertStatusInfo.AlertStatusInfoFactory.fromOrder(alert)?.color?.let { alertStatusIcon ->
                    statusIcon.setImageResource(alertStatusIcon)
                    statusIcon.visibility = View.VISIBLE
                } ?: kotlin.run { statusIcon.visibility = View.GONE }

                // Tapping the surrounding layout flips the switch, which fires the switch listener
                // and so onSwitch.
                switchLayout.setOnClickListener { switchView.isChecked = !switchView.isChecked }
                switchLayout.isClickable = shouldBeEnabled && !selectionMode
                switchLayout.isFocusable = shouldBeEnabled && !selectionMode

                selectButton.apply {
                    // The listener is cleared first so that restoring isChecked on a recycled
                    // holder cannot call onSelect for the row it showed before.
                    setOnCheckedChangeListener(null)
                    isChecked = rowWrapper.isSelected
                    visibility = if (selectionMode) View.VISIBLE else View.GONE
                }
                // Inside with, this is rowWrapper.data, so the click and switch callbacks receive
                // the LiveOrderRow, not the wrapper.
                itemView.setOnClickListener { onItemClick(this) }
                itemView.isClickable = !selectionMode
                switchView.setOnCheckedChangeListener { buttonView, isChecked ->
                    onSwitch(this, isChecked, buttonView)
                }
                selectButton.setOnCheckedChangeListener { _, isChecked -> onSelect(rowWrapper, isChecked) }
            }
        }
    }
}
