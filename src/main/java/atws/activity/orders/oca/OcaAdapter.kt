/*
 * Shows an editable list of OCA orders inside a RecyclerView, followed by three fixed rows: an
 * add-order row, then either a settings row or a footer, then a gap row. Callers push orders in
 * through setOrders or ask for rows to be refreshed through notifyConidChanged. The adapter maps
 * each position to a view type, builds one of five holder classes, and binds only the order rows
 * and the add-order row. User actions are sent back through Listener. The settings row reads and
 * writes the group type held by the shared OcaGroupManager instance.
 */
package atws.activity.orders.oca

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.IntRange
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import atws.activity.orders.AttachedOrderType
import atws.activity.orders.orderconditions.CompanyLogoConditionHandler
import atws.app.R
import atws.shared.logos.CompanyLogoManager
import atws.shared.ui.component.LinkTextView
import atws.shared.util.LinksUtils2
import com.google.android.material.switchmaterial.SwitchMaterial
import app.contracts.ComboContract
import app.contracts.SecurityType
import control.AllowedFeatures
import control.Control
import control.TradeAction
import app.activity.base.OrderDisplayUtils
import formatting.RecordTextFormatter
import app.oca.OcaGroupManager
import app.oca.OcaOrder
import resources.AndroidResources
import app.logging.StringUtils
import utils.OrderUiUtils
import utils.inflateView

/**
 * Holds its own copy of the order list. Every position at or past orders.size is one of the
 * trailing fixed rows.
 */
internal class OcaAdapter(private val listener: Listener, context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Order rows come from this list, in this order; position i shows orders[i].
     */
    private val orders = mutableListOf<OcaOrder>()
    /**
     * Built once from the construction context. OrderViewHolder is an inner class so that it can
     * reach this formatter.
     */
    private val formatter = RecordTextFormatter(context)

    /**
     * Replaces the whole list rather than merging, then rebinds every row, including the add-order
     * and settings rows whose look depends on the count.
     */
    fun setOrders(updatedOrders: List<OcaOrder>) {
        orders.clear()
        orders.addAll(updatedOrders)
        notifyDataSetChanged()
    }

    /**
     * Compares against the conIdExchange of each order's primary quote and refreshes every
     * matching row, so duplicate contracts each get rebound. If nothing matches, nothing happens.
     */
    fun notifyConidChanged(conidEx: String) {
        for (i in 0 until orders.size) {
            if (StringUtils.isEqual(orders[i].getPrimaryQuote().contract().conIdExchange(), conidEx)) {
                notifyItemChanged(i)
            }
        }
    }

    // orders, then the add-order row, the settings or footer row and a gap row
    override fun getItemCount() = orders.size + 3
    /**
     * With 2 orders, positions 0 and 1 are orders, 2 is add-order, 3 is the settings row because
     * the count is above 1, and 4 is the gap. With 1 order, position 2 becomes the footer instead.
     * With 0 orders, the positions are add-order 0, footer 1, gap 2.
     */
    override fun getItemViewType(position: Int): Int {
        val divider = orders.size
        return when (position) {
            divider -> VIEW_ADD_ORDER
            divider + 1 -> if (divider > 1) VIEW_ADVANCED_ROW else VIEW_EMPTY_ADVANCED_ROW
            divider + 2 -> VIEW_GAP
            else -> VIEW_ORDER
        }
    }

    /**
     * Unknown types fall back to an order holder, so this never returns null.
     */
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder = when (type) {
        VIEW_ORDER -> OrderViewHolder(parent, listener)
        VIEW_ADD_ORDER -> AddOrderViewHolder(parent, listener)
        VIEW_ADVANCED_ROW -> AdvancedSettingsViewHolder(parent, listener)
        VIEW_EMPTY_ADVANCED_ROW -> FooterViewHolder(parent)
        VIEW_GAP -> RowViewHolder(parent)
        else -> OrderViewHolder(parent, listener)
    }

    /**
     * The cast holds because every holder built in onCreateViewHolder extends BaseViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder as OcaAdapter.BaseViewHolder, position)
    }

    /**
     * Settings, footer and gap rows are set up once in their constructors and get nothing on
     * rebind.
     */
    private fun bindHolder(holder: BaseViewHolder, position: Int) = when {
        position < orders.size -> (holder as OrderViewHolder).bind(orders[position])
        // Shows the add controls only while there are fewer than MAX_ORDERS_CNT orders, so with 5
        // orders the content group is hidden.
        getItemViewType(position) == VIEW_ADD_ORDER -> (holder as AddOrderViewHolder).setPlaceholderVisible(orders.size < MAX_ORDERS_CNT)
        else -> Unit
    }

    /**
     * Callbacks the hosting screen must supply. The adapter itself never changes the order list in
     * response to them.
     */
    internal interface Listener {
        /**
         * Receives 'B' from the buy control and 'S' from the sell control of the add-order row.
         */
        fun onSideSelected(side: Char)
        fun onEditOrder(order: OcaOrder)
        fun onDeleteOrder(order: OcaOrder)
        fun onOcaChanged()
        fun showInfo(@StringRes titleId: Int, @StringRes contentId: Int)
    }

    /**
     * Inflates the given layout into the parent, which gives every row type one shared constructor
     * path.
     */
    private abstract class BaseViewHolder(parent: ViewGroup, @LayoutRes layout: Int) : RecyclerView.ViewHolder(parent.inflateView(layout))

    /**
     * Views are looked up once per holder and reused across binds, so bind must set every field
     * each time to clear values left by a recycled row.
     */
    private inner class OrderViewHolder(parent: ViewGroup, private val listener: Listener) : BaseViewHolder(parent, R.layout.oca_order_item) {
        private val logo: ImageView = itemView.findViewById(R.id.ivLogo)
        private val editButton: ImageView = itemView.findViewById(R.id.ivEdit)
        private val deleteButton: ImageView = itemView.findViewById(R.id.ivDelete)
        private val label: TextView = itemView.findViewById(R.id.tvLabel)
        private val labelSecondary: TextView = itemView.findViewById(R.id.tvLabelSecondary)
        private val labelTertiary: TextView = itemView.findViewById(R.id.tvLabelTertiary)
        private val priceDesc: TextView = itemView.findViewById(R.id.tvPriceDesc)
        private val profitTaker: TextView = itemView.findViewById(R.id.tvProfitTaker)
        private val ptPriceDesc: TextView = itemView.findViewById(R.id.tvPtPriceDesc)
        private val stopLoss: TextView = itemView.findViewById(R.id.tvStopLoss)
        private val slPriceDesc: TextView = itemView.findViewById(R.id.tvSlPriceDesc)
        private val connector: View = itemView.findViewById(R.id.connector)

        /**
         * Builds each text field from the record that Control returns for the primary quote's
         * contract.
         */
        fun bind(order: OcaOrder) {
            val contract = order.getPrimaryQuote().contract()
            val record = Control.instance().getRecord(contract)
            val context = itemView.context
            // The logo is keyed by the contract's conIdExchange string, which loadLogo parses back
            // into a ComboContract.
            loadLogo(logo, contract.conIdExchange(), record.secTypeObj())
            label.text = formatter.format(
                    OrderUiUtils.getDisplayNameOrFallback(record),
                    atws.shared.util.BaseUIUtil.buildRecordLabel(context, record))
            // The secondary label is hidden entirely unless the OCA market-data feature is
            // allowed, though its text is still set.
            labelSecondary.visibility = if (AllowedFeatures.isOcaMarketDataAllowed()) View.VISIBLE else View.GONE
            labelSecondary.text = OrderUiUtils.buildRecordLabel(record, context)
            labelTertiary.text = OrderUiUtils.highlightMatches(itemView.context, order.getSubmitId(), TradeAction.fromCode(order.getOrder().side()))
            // An empty fill id hides the price row instead of leaving a blank line.
            priceDesc.visibility = if (StringUtils.isNotEmpty(order.getFillId())) View.VISIBLE else View.GONE
            priceDesc.text = order.getFillId()
            OrderDisplayUtils.setAttachedOrderText(profitTaker, order.getCancelId(), order.getOrder().findFirstBuyChild(), AttachedOrderType.PROFIT_TAKER)
            OrderDisplayUtils.setBulletText(ptPriceDesc, order.getModifyId())
            OrderDisplayUtils.setAttachedOrderText(stopLoss, order.getStateId(), order.getOrder().findFirstSellChild(), AttachedOrderType.STOP_LOSS)
            OrderDisplayUtils.setBulletText(slPriceDesc, order.getStatusId())
            // Parent orders get no edit, delete or connector; all three are toggled on the same
            // isParent test.
            editButton.visibility = if (!order.isParent()) View.VISIBLE else View.GONE
            editButton.setOnClickListener { onEditClick(order, it) }
            deleteButton.visibility = if (!order.isParent()) View.VISIBLE else View.GONE
            deleteButton.setOnClickListener { onDeleteClick(order, it) }
            connector.visibility = if (!order.isParent()) View.VISIBLE else View.GONE
        }

        /**
         * The request key is the ImageView's hash code, so each row view asks for its logo under
         * its own key.
         */
        private fun loadLogo(view: ImageView, pType: String, securityType: SecurityType) {
            val contract = ComboContract(pType)
            var loaded = false
            // The callback sets loaded only when it gets a non-null bitmap before
            // requestLogoByName returns.
            CompanyLogoManager.getInstance().requestLogoByName(
                    contract.conId(), CompanyLogoConditionHandler.logoType, view.hashCode().toString(), applyLoadedBitmap@{ bitmap ->
                if (onLogoLoaded(view, bitmap))
                    loaded = true
            })
            // set default icon if not loaded
            if (!loaded)
                // Applied whenever the flag is still false after the request call, so a row never
                // keeps the previous contract's logo in that case.
                view.setImageResource(R.drawable.logo_empty_company)
        }

        /**
         * Returns whether a bitmap was applied; a null bitmap leaves the view untouched.
         */
        private fun onLogoLoaded(view: ImageView, bitmap: Bitmap?): Boolean {
            return if (bitmap != null) {
                view.setImageBitmap(bitmap)
                true
            } else false
        }

        private fun onEditClick(order: OcaOrder, view: View) = listener.onEditOrder(order)
        private fun onDeleteClick(order: OcaOrder, view: View) = listener.onDeleteOrder(order)
    }

    /**
     * The buy and sell listeners are attached once in init; only the content visibility changes on
     * rebind.
     */
    private class AddOrderViewHolder(parent: ViewGroup, private val listener: Listener) : BaseViewHolder(parent, R.layout.oca_add_order_item) {
        private val content = itemView.findViewById<ViewGroup>(R.id.content)
        private val placeholderView = itemView.findViewById<TextView>(R.id.tvPlaceholder)
        private val buyView = itemView.findViewById<TextView>(R.id.tvBuy)
        private val sellView = itemView.findViewById<TextView>(R.id.tvSell)
        /**
         * Width kept back from the row before the rest is split in half for the text views.
         */
        private val reservedWidth = 3 * AndroidResources.getDimension(R.dimen.nav_m)

        /**
         * The parameter toggles the content group, which holds the add controls.
         */
        fun setPlaceholderVisible(content: Boolean) {
            this.content.visibility = if (content) View.VISIBLE else View.GONE
        }

        /**
         * The placeholder takes the longer of the two button labels; on equal length the sell
         * label wins, because the comparison is strict.
         */
        init {
            buyView.setOnClickListener { onBuyClick(it) }
            sellView.setOnClickListener { onSellClick(it) }
            val buy = AndroidResources.getString(R.string.ADD_BUY_ORDER)
            val sell = AndroidResources.getString(R.string.ADD_SELL_ORDER)
            val longest = if (buy.length > sell.length) buy else sell
            placeholderView.text = longest

            // cap the placeholder and both buttons at half of the row's free width
            itemView.viewTreeObserver.addOnGlobalLayoutListener { updateMaxWidths() }
        }

        private fun updateMaxWidths() {
            // Example: a row 1000 px wide with nav_m of 40 px reserves 120 px, leaving 880, so
            // each view is capped at 440 px. This runs again on every global layout pass.
            val width = (itemView.width - reservedWidth) / 2
            placeholderView.maxWidth = width
            buyView.maxWidth = width
            sellView.maxWidth = width
        }

        /**
         * Only the side character is reported; opening the order entry is left to the listener.
         */
        private fun onBuyClick(view: View) = listener.onSideSelected('B')
        private fun onSellClick(view: View) = listener.onSideSelected('S')
    }

    /**
     * Lets the user choose between cancelling and reducing the other orders, plus an overfill
     * switch for the reduce case. The holder keeps no choice of its own and always reads the
     * shared group type.
     */
    private class AdvancedSettingsViewHolder(parent: ViewGroup, private val listener: Listener) : BaseViewHolder(parent, R.layout.oca_advanced_settings_item) {
        /**
         * Pairs a spinner label with whether it means cancel-on-fill.
         */
        private class Option(val text: String, val cancelOnFill: Boolean)

        private val spinner: Spinner = itemView.findViewById(R.id.spinner)
        private val separator = itemView.findViewById<View>(R.id.separator)
        private val overfillView = itemView.findViewById<View>(R.id.overfillProtection)
        private val overfillSwitch = itemView.findViewById<SwitchMaterial>(R.id.switchOverfillProtection)
        private val onFillIcon: ImageView = itemView.findViewById(R.id.ivOnFill)
        private val overfillIcon: ImageView = itemView.findViewById(R.id.ivOverfill)
        /**
         * The cancel option sits at index 0 and the reduce option at index 1; the index test in
         * init depends on their flags being different.
         */
        private val options: Array<Option> = arrayOf(
                Option(AndroidResources.getString(R.string.CANCEL_OTHER_ORDERS), true),
                Option(AndroidResources.getString(R.string.REDUCE_OTHER_ORDERS), false))
        /**
         * The same styling is used for the closed spinner and its dropdown, so both show the
         * current selection in bold.
         */
        private val optionsAdapter = object : ArrayAdapter<Option>(itemView.context, R.layout.simple_spinner_dropdown_item_multiline, options) {
            private fun styleView(@IntRange(from = 0) position: Int, view: TextView): TextView {
                val item = getItem(position)
                view.text = item?.text
                // Reads the spinner's live selection on each call, so rows restyle as they are
                // redrawn after a change.
                view.setTypeface(view.typeface, if (spinner.selectedItemPosition == position) Typeface.BOLD else Typeface.NORMAL)
                return view
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                return styleView(position, super.getDropDownView(position, convertView, parent) as TextView)
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                return styleView(position, super.getView(position, convertView, parent) as TextView)
            }
        }

        private fun onOnFillClick(view: View) {
            listener.showInfo(R.string.ON_FILL, R.string.ON_FILL_DESC)
        }

        private fun onOverfillClick(view: View) {
            listener.showInfo(R.string.OVERFILL_PROTECTION, R.string.OVERFILL_PROTECTION_DESC)
        }

        /**
         * By the time the click listener runs, the switch has already toggled, so selectOption
         * sees the new checked state and stores the matching reduce type.
         */
        private fun onOverfillSwitchClick(view: View) {
            selectOption(spinner.selectedItemPosition)
            refresh()
        }

        /**
         * The separator and overfill row appear only when the type is not cancel-on-fill.
         */
        private fun updateVisibility() {
            val cancelOnFill = groupType.isCancelOnFill
            separator.visibility = if (!cancelOnFill) View.VISIBLE else View.GONE
            overfillView.visibility = if (!cancelOnFill) View.VISIBLE else View.GONE
            // Under cancel-on-fill the switch is forced on, even though its row is hidden.
            // Otherwise it mirrors whether the type is ReduceOnFillWBlock.
            overfillSwitch.isChecked = cancelOnFill || groupType == OneCancelsAnotherGroupType.ReduceOnFillWBlock
        }

        private fun refresh() {
            updateVisibility()
        }

        /**
         * Assumes the position is valid for the adapter; the non-null assertion throws otherwise.
         */
        private fun selectOption(position: Int) {
            selectOption(optionsAdapter.getItem(position)!!)
        }

        /**
         * Cancel always maps to CancelOnFillWBlock, whatever the switch shows. Reduce maps to
         * ReduceOnFillWBlock when the switch is on and to ReduceOnFillNonBlock when it is off. The
         * listener is told after every store.
         */
        private fun selectOption(option: Option) {
            val type = when {
                option.cancelOnFill -> OneCancelsAnotherGroupType.CancelOnFillWBlock
                overfillSwitch.isChecked -> OneCancelsAnotherGroupType.ReduceOnFillWBlock
                else -> OneCancelsAnotherGroupType.ReduceOnFillNonBlock
            }
            groupType = type
            listener.onOcaChanged()
        }

        /**
         * Has no backing field: reads and writes go straight to the OcaGroupManager instance, so
         * the value outlives this holder and is shared with every other reader.
         */
        private var groupType: OneCancelsAnotherGroupType
            get() = OcaGroupManager.instance().groupType()
            set(value) {
                OcaGroupManager.instance().setGroupType(value)
            }

        /**
         * Selection and visibility are set from the stored type before the switch and spinner
         * listeners are attached.
         */
        init {
            onFillIcon.setOnClickListener { onOnFillClick(it) }
            overfillIcon.setOnClickListener { onOverfillClick(it) }
            spinner.adapter = optionsAdapter
            // Because isCancelOnFill is a Boolean and the two options carry opposite flags, this
            // always finds index 0 or 1.
            spinner.setSelection(options.indexOfFirst { option -> option.cancelOnFill == groupType.isCancelOnFill }, false)
            updateVisibility()
            overfillSwitch.setOnClickListener { onOverfillSwitchClick(it) }
            // Each spinner pick stores a new group type and then redraws the overfill controls
            // from it.
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    selectOption(position)
                    refresh()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }
    }

    /**
     * Shown in place of the settings row when there are at most one order.
     */
    private class FooterViewHolder(parent: ViewGroup) : BaseViewHolder(parent, R.layout.oca_order_footer_item) {
        init {
            // If the layout has no such view, the safe-call skips the setup silently. The text is
            // parsed from an HTML string resource.
            itemView.findViewById<LinkTextView>(R.id.text)?.apply {
                text = Html.fromHtml(AndroidResources.getString(R.string.OCA_GETTING_STARTED_DESC_V2), Html.FROM_HTML_MODE_LEGACY)
                setPreClickAction({ openFaq() }, true)
            }
        }

        private fun openFaq() {
            LinksUtils2.openFaqForTag("oca_mobile", AndroidResources.getString(R.string.ONE_CANCELS_ANOTHER))
        }
    }

    /**
     * Gap row with no views to bind.
     */
    private class RowViewHolder(parent: ViewGroup) : BaseViewHolder(parent, R.layout.gfis_row)

    companion object {
        /**
         * Caps how many orders can be added: at this count bindHolder hides the add controls.
         */
        private const val MAX_ORDERS_CNT = 5

        private const val VIEW_ORDER = 0
        private const val VIEW_ADD_ORDER = 1
        private const val VIEW_ADVANCED_ROW = 2
        private const val VIEW_EMPTY_ADVANCED_ROW = 3
        private const val VIEW_GAP = 4
    }
}
