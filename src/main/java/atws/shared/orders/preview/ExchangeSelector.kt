/*
 * Drives a list of per-exchange order preview results in which the user picks one exchange, and
 * reports that pick through a callback. The outer class looks up its views in a supplied root
 * view, owns a RecyclerView adapter, and forwards preview state, side and selection requests to
 * that adapter. showResult hands an OrderPreviewState to the adapter, which filters its responses
 * into rows and keeps a selected index. A row click changes that index and, when a callback has
 * been set through setCallback, reports the matching ComboContract; clearCallback detaches it
 * again.
 */
package atws.shared.orders.preview

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.shared.control.AEventSide
import atws.shared.util.BaseUIUtil
import app.contracts.ComboContract
import control.Control
import control.Record
import resources.StringResources
import app.marker.SideIndicator
import order.state.OrderPreviewSession.ImpactPreviewResponse
import order.state.OrderPreviewState
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import utils.PrefixedLogger2

class ExchangeSelector(rootView: View) {

    /**
     * Receiver of selection events: onExchangeSelected gets the contract of a clicked row, and
     * onRequestPreview is invoked when the clear button is clicked while this callback is set.
     */
    interface SelectionCallback {
        fun onExchangeSelected(conidEx: ComboContract, fromUser: Boolean)
        fun onRequestPreview()
    }

    companion object {
    }

    private val sideView: SideIndicator
    private val sideLabel: TextView
    private val clearButton: TextView
    private val helpIcon: ImageView
    private val exchangeList: RecyclerView
    private val adapter: ExchangeAdapter
    /**
     * Read by the adapter at click time, so replacing or nulling it takes effect from the next row
     * click.
     */
    private var callback: SelectionCallback? = null
    private val logger = PrefixedLogger2("PreviewExchangeSelector")

    val container: View

    init {
        container = rootView.findViewById(ViewIds.exchange_selector_container)
        sideLabel = rootView.findViewById(ViewIds.exchange_selector_side_label)
        clearButton = rootView.findViewById(ViewIds.clear_button)
        helpIcon = rootView.findViewById(ViewIds.exchange_selector_help)
        exchangeList = rootView.findViewById(ViewIds.exchange_selector_list)
        // Unlike the findViewById lookups above, requireViewById fails at once if the side
        // indicator view is absent from the root view.
        sideView = SideIndicator(rootView.requireViewById(ViewIds.side_indicator))

        adapter = ExchangeAdapter()
        exchangeList.adapter = adapter

        helpIcon.setOnClickListener { view -> onHelpClicked(view) }
    }

    /** Shows the help tooltip for the exchange selector */
    private fun onHelpClicked(view: View) {
        BaseUIUtil.showTooltip(view, StringResources.getString(StringIds.exchange_selector_help))
    }

    fun clearCallback() {
        callback = null

        /** Clicks on the clear button are ignored until a callback is set */
        clearButton.setOnClickListener{ view -> onClearClicked(view) }
    }

    private fun onClearClicked(view: View) {
    }

    private fun onCancelClicked(callback: SelectionCallback, view: View) {
        callback.onRequestPreview()
    }

    fun selectExchange(conidEx: ComboContract) {
        adapter.selectByConid(conidEx)
    }

    /**
     * The clear button listener captures this callback directly; a later clearCallback swaps that
     * listener for one that does not reach it.
     */
    fun setCallback(callback: SelectionCallback) {
        this.callback = callback

        clearButton.setOnClickListener{ view -> onCancelClicked(callback, view) }
    }

    fun setContainerVisible(visible: Boolean) {
        BaseUIUtil.setVisibleOrGone(container, visible)
    }

    fun showResult(result: OrderPreviewState?) {
        // The selector is hidden when there is no result or only one response, since there is
        // nothing to choose. With two responses the adapter is updated, but if its filtering
        // leaves only one row the container is still hidden by the itemCount check.
        if (result == null || result.getPreviewResponses().size <= 1) {
            setContainerVisible(false)
        } else {
            adapter.applyResult(result)
            setContainerVisible(adapter.itemCount > 1)
        }
    }

    fun setSide(side: AEventSide?) {
        // A null side leaves both the row tint and the indicator unchanged, because setSideTint
        // also returns early on null.
        adapter.setSideTint(side)
        if (side != null) {
            sideView.setSide(side)
        }
    }

    fun showSideText(record: Record) {
        // Only a side code that fromCode maps to YES gets the yes label; any other result,
        // including an unknown code, is shown with the no label.
        sideLabel.text = StringResources.getString(if (AEventSide.fromCode(record.getSideCode()) == AEventSide.YES) StringIds.event_side_yes else StringIds.event_side_no)
    }

    /**
     * Keeps the full preview state alongside the filtered rows, because a row carries only a conid
     * and the matching ComboContract is looked up in that state when binding, selecting or
     * reporting.
     */
    private inner class ExchangeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Position of the checked row in exchanges, or NO_POSITION when nothing is selected;
         * applyResult and setSelectedIndex are its only writers.
         */
        private var selectedIndex = RecyclerView.NO_POSITION
        private var sideTint: ColorStateList? = null
        private var result: OrderPreviewState = OrderPreviewState.empty()
        private var exchanges: List<ImpactPreviewResponse> = emptyList()

        override fun getItemCount(): Int = exchanges.size

        inner class ExchangeViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

            val radioButton: RadioButton = itemView.findViewById(ViewIds.exchange_item_radio)
            val exchangeName: TextView = itemView.findViewById(ViewIds.exchange_item_label)
            val flagIcon: ImageView = itemView.findViewById(ViewIds.exchange_item_flag)
            val codeText: TextView = itemView.findViewById(ViewIds.exchange_item_code)
            val nameText: TextView = itemView.findViewById(ViewIds.exchange_item_name)
            val detailText: TextView = itemView.findViewById(ViewIds.exchange_item_detail)
            val valueText: TextView = itemView.findViewById(ViewIds.exchange_item_value)

            init {
                itemView.setOnClickListener { onItemClicked(it) }
            }

            private fun onItemClicked(view: View) {
                // bindingAdapterPosition is NO_POSITION while a row is being removed or rebound,
                // so clicks in that window are dropped.
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION)
                    setSelectedIndex(pos, notifyListener = true)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExchangeViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(LayoutIds.exchange_selector_item, parent, false)
            return ExchangeViewHolder(v)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as ExchangeViewHolder
            val item = exchanges[position]

            /** Decide what, if anything, drives the “error / warning” placeholder text */
            val errors: List<String>? = item.getErrors()!!.ifEmpty { null }
            // Both getters must return non-null lists here. Empty lists become null so
            // listOfNotNull drops them, errors come before comments in the joined text, and when
            // both are empty the row shows its regular exchange, currency and equity values
            // instead.
            val warnings: List<String>? = item.getComments()!!.ifEmpty { null }
            val toShow = listOfNotNull(errors, warnings).flatten()
            val hideDetails = toShow.isEmpty()
            holder.radioButton.isChecked = position == selectedIndex
            // The label prefers the record's listing exchange, then the contract's own exchange,
            // else an empty string; a conid that the result cannot resolve also gives an empty
            // label.
            val recordConid = result.findConidEx(item.getConid())
            val exchangeLabel = if (recordConid != null) {
                val record = Control.getInstance().getRecord(recordConid)
                record.getListingExchange() ?: (recordConid.getExchange() ?: "")
            } else {
                ""
            }
            holder.exchangeName.text = exchangeLabel

            holder.flagIcon.visibility = if (item.getShowPrices()) View.VISIBLE else View.GONE
            holder.valueText.visibility = if (hideDetails) View.GONE else View.VISIBLE
            /** can be multi‑line rich text */
            if (!hideDetails) {
                holder.valueText.text = BaseUIUtil.htmlToSpanned(toShow.joinToString("<br>"))
                // With messages to show, the three value fields show a dash, and code and name
                // take the detail field's colour, overriding any side tint left on a recycled row.
                val emptyMark = "—"
                holder.codeText.text = emptyMark
                holder.nameText.text = emptyMark
                holder.detailText.text = emptyMark
                val color = holder.detailText.textColors
                holder.codeText.setTextColor(color)
                holder.nameText.setTextColor(color)
            } else {
                holder.codeText.text = item.getExchange() ?: ""
                holder.nameText.text = item.getCurrency() ?: ""
                holder.detailText.text = (item.getEquity())

                // A null tint leaves the current text colours unchanged.
                sideTint?.let { tint ->
                    holder.codeText.setTextColor(tint)
                    holder.nameText.setTextColor(tint)
                }
            }
            sideTint?.let { tint -> holder.flagIcon.imageTintList = tint }
        }

        /** Selects the row for [conidEx] without notifying the callback */
        fun selectByConid(conidEx: ComboContract) {
            // Compares the ComboContract resolved from each row's conid with the requested one
            // using equals; when none match, the selection stays as it was and only a warning is
            // logged.
            val idx = exchanges.indexOfFirst { response ->
                val record = result.findConidEx(response.getConid())
                record == conidEx
            }
            if (idx >= 0) setSelectedIndex(idx, notifyListener = false)
            else logger.warning("Failed to select exchange, $conidEx wasn't found in '$exchanges'")
        }

        fun getSelectedConid(): ComboContract? {
            val size = exchanges.size
            val pos = selectedIndex
            // Gives null when the index is out of range, including NO_POSITION, or when the row's
            // conid does not resolve in the current result.
            val conid = if (pos in 0 until size) {
                exchanges[pos].getConid()
            } else {
                null
            }
            return if (conid != null) result.findConidEx(conid) else null
        }

        /** Tints the rows with the colour of the given event side */
        fun setSideTint(side: AEventSide?) {
            if (side == null) return
            // Resolves the side's colour attribute against the container's theme, then redraws
            // every row so the new tint is applied.
            val tint = ColorStateList.valueOf(BaseUIUtil.getThemeColor(container.context, side.colorSideAttr))
            sideTint = tint
            notifyDataSetChanged()
        }

        fun applyResult(newResult: OrderPreviewState) {
            result = newResult
            /** Keep only impact‑preview items that don’t have a numeric reference */
            exchanges = newResult.getPreviewResponses().filter {
                val ref = it.getReference()
                // A response whose reference parses as a Long is dropped, while a null or
                // non-numeric reference keeps it; for example references null and "abc" stay and
                // "42" is removed.
                ref?.toLongOrNull() == null
            }

            /** Preserve previous selection if it’s still valid, otherwise pick first */
            val oldPos = selectedIndex
            // An old index still in range is kept even if it now points to a different exchange;
            // otherwise the first row is selected, or NO_POSITION for an empty list, and the
            // callback is not notified either way.
            if (oldPos !in exchanges.indices) {
                selectedIndex = if (exchanges.isNotEmpty()) 0 else RecyclerView.NO_POSITION
            }

            notifyDataSetChanged()
        }

        private fun setSelectedIndex(index: Int, notifyListener: Boolean) {
            // Re-selecting the current row is a no-op and does not notify the callback.
            if (index == selectedIndex) return

            val old = selectedIndex
            selectedIndex = index
            // Only the previously checked and the newly checked rows are rebound; the old one is
            // skipped when it was NO_POSITION.
            if (old >= 0) notifyItemChanged(old)
            notifyItemChanged(index)
            if (notifyListener) {
                // fromUser is always true on this path; nothing is reported when the row's conid
                // does not resolve or no callback is set.
                getSelectedConid()?.let { callback?.onExchangeSelected(it, true) }
            }
        }
    }
}
