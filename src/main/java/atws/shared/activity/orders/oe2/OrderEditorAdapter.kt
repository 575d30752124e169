/*
 * Drives a RecyclerView of order-entry editors for order type, limit and stop price, amount,
 * quantity, time in force and market hours. The visible rows follow the fixed key order of a
 * linked map of enabled flags. Every view holder shares the same EditorHost: it reads order state
 * from it to bind, and writes user choices back through the host's setters or through input
 * connections opened on the host's input views. Price and quantity wheels replace the text of
 * those inputs when applied, then notify the adapter with the "SPINNER_SELECTION_CHANGED" payload,
 * which leads to a partial rebind through onPayloadChanged instead of a full bind.
 * onCreateViewHolder must give each holder this adapter before any wheel can be applied.
 */
package atws.shared.activity.orders.oe2

import androidx.recyclerview.widget.RecyclerView
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.widget.TextView
import app.contracts.SecurityType
import app.logging.StringUtils
import localization.Localizer
import app.orders.ui.OrderTextWatcher
import app.orders.ui.WheelSelector
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import app.wheel.DefaultWheelDialog
import atws.shared.activity.orders.OrderParamItemQty
import atws.shared.activity.orders.OrderUtils
import atws.shared.activity.orders.oe2.Oe2EditorViewPagerController.EditorHost
import atws.shared.ui.SelectableAdapter
import atws.shared.ui.component.FormattedValueSource
import atws.shared.ui.component.NumberFieldFormatter
import atws.shared.ui.component.PriceIncrementRule
import atws.shared.ui.component.PriceWheelComponent
import atws.shared.ui.component.TextSelectionBar
import atws.shared.util.BaseUIUtil
import com.google.android.material.tabs.TabLayout
import control.OrderEntryTelemetryManager
import control.PriceRule
import java.math.BigDecimal
import java.math.RoundingMode
import portfolio.PositionUtils
import utils.CommonUtils2
import utils.NumberUtils
import utils.commitComposedText
import utils.deleteSurroundingComposing
import utils.inflateView

class OrderEditorAdapter(m_editorModifiedListener: EditorHost,
                         m_dismissAction: () -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val modifiedListener: EditorHost = m_editorModifiedListener
    private val dismissAction: () -> Unit = m_dismissAction

    /**
     * The key order here is the display order. Putting an existing key into a LinkedHashMap again
     * keeps its place, so enabling or disabling an editor never reorders the rows.
     */
    private val enabledEditors: LinkedHashMap<Oe2EditorType, Boolean> = linkedMapOf(
        Oe2EditorType.ORDER_TYPE to false,
        Oe2EditorType.LIMIT_PRICE to false,
        Oe2EditorType.STOP_PRICE to false,
        Oe2EditorType.AMOUNT to false,
        Oe2EditorType.QUANTITY to false,
        Oe2EditorType.TIF to false,
        Oe2EditorType.MARKET_HOURS to false,
    )

    /**
     * Supplies positions and view types to RecyclerView. It is rebuilt from enabledEditors after
     * each change, so it holds exactly the enabled keys in map order.
     */
    val visibleEditors: MutableList<Oe2EditorType> = arrayListOf()

    init {
        // Enables each editor the host offers. Editors the host leaves out stay false and start
        // hidden.
        modifiedListener.availableEditors.forEach {
            enabledEditors[it] = true
        }

        visibleEditors.addAll(enabledEditors.toEnabledList())
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bindEditor(holder as EditorViewHolder, position)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) = bindEditorWithPayloads(holder as EditorViewHolder, position, payloads)

    /**
     * Shows or hides one editor row and reports the single position that changed to RecyclerView,
     * so only that row is inserted or removed rather than the whole list refreshing.
     */
    fun setEditorEnabled(enabled: Boolean, editorToEnable: Oe2EditorType) {
        // Asking for the state the editor already has does nothing, so no extra insert or remove
        // notification is sent.
        if (enabled == enabledEditors[editorToEnable]) {
            return
        }

        enabledEditors[editorToEnable] = enabled

        // For a removal the position must be read before the list is rebuilt, while the editor is
        // still in it. For example, hiding LIMIT_PRICE from [ORDER_TYPE, LIMIT_PRICE, QUANTITY]
        // gives 1.
        var index: Int = if (!enabled) {
            visibleEditors.indexOf(editorToEnable)
        } else {
            0
        }

        visibleEditors.clear()

        enabledEditors.forEach { (type, isEnabled) ->
            if (isEnabled) {
                // For an insertion the position is the editor's index in the rebuilt list.
                // Enabling STOP_PRICE while [ORDER_TYPE, LIMIT_PRICE, QUANTITY] are shown passes
                // two earlier entries first, so index becomes 2.
                if (editorToEnable == type) {
                    index = visibleEditors.size
                }

                visibleEditors += type
            }
        }

        // The notification comes only after visibleEditors is rebuilt, because RecyclerView then
        // calls getItemCount and binds positions against the new list.
        if (enabled) {
            notifyItemInserted(index)
        } else {
            notifyItemRemoved(index)
        }
    }

    /**
     * Keeps the map's iteration order, so the result is already in display order.
     */
    private fun Map<Oe2EditorType, Boolean>.toEnabledList(): List<Oe2EditorType> = entries.filter { it.value }.map { it.key }

    fun bindEditor(holder: EditorViewHolder, position: Int) = holder.bind(visibleEditors[position])

    /**
     * With an empty payload list, the superclass falls back to the two-argument onBindViewHolder,
     * which does a full bindEditor. Otherwise the payloads go to the holder's onPayloadChanged.
     */
    fun bindEditorWithPayloads(holder: EditorViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            holder.bind(visibleEditors[position], payloads)
        }
    }

    /**
     * viewType is the editor's enum ordinal from getItemViewType. LIMIT_PRICE and STOP_PRICE share
     * PriceViewHolder, and AMOUNT and QUANTITY share AmountViewHolder, but their ordinals differ.
     * RecyclerView therefore pools them apart, and a recycled holder is only rebound to the editor
     * type it was created for.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditorViewHolder {
        return when {
            viewType == Oe2EditorType.ORDER_TYPE.ordinal -> OrderTypeViewHolder(parent, dismissAction, modifiedListener)
            viewType == Oe2EditorType.LIMIT_PRICE.ordinal -> PriceViewHolder(parent, dismissAction, modifiedListener)
            viewType == Oe2EditorType.STOP_PRICE.ordinal -> PriceViewHolder(parent, dismissAction, modifiedListener)
            viewType == Oe2EditorType.AMOUNT.ordinal -> AmountViewHolder(parent, dismissAction, modifiedListener)
            viewType == Oe2EditorType.QUANTITY.ordinal -> AmountViewHolder(parent, dismissAction, modifiedListener)
            viewType == Oe2EditorType.TIF.ordinal -> TifViewHolder(parent, dismissAction, modifiedListener)
            viewType == Oe2EditorType.MARKET_HOURS.ordinal -> MarketHoursViewHolder(parent, dismissAction, modifiedListener)
            else -> throw IllegalArgumentException("ViewType($viewType) is not supported.")
        }.run {
            // The back reference must be set here, before any bind, because the wheels' onApply
            // calls notifyItemChanged through this lateinit field.
            this.m_editorAdapter = this@OrderEditorAdapter
            this
        }
    }

    override fun getItemCount() = visibleEditors.size

    override fun getItemViewType(position: Int) = visibleEditors[position].ordinal

    /**
     * Lists the order types allowed by the host's enabled editors and writes the chosen one back
     * to the host as an order type token.
     */
    class OrderTypeViewHolder(parent: ViewGroup, dismissAction: () -> Unit, editorModifiedListener: EditorHost) :
        EditorViewHolder(parent.inflateView(LayoutIds.oe2OrderTypeEditor), dismissAction, editorModifiedListener) {
        /**
         * The host's inputHandler must be non-null when this holder is built; the !! throws
         * otherwise.
         */
        private val orderTypeAdapter = OrderTypeAdapter(editorModifiedListener.inputHandler!!, modifiedListener.currencyCode)
        /**
         * This is a single-choice list, so only the first selected position is read and converted
         * into a token.
         */
        private val selectionListener = SelectableAdapter.SelectionListener { _, items, _ ->
            val selectedOrderType = orderTypeAdapter.items[items[0]]

            modifiedListener.setOrder(Oe2OrderType.toOrderTypeToken(selectedOrderType))
        }

        init {
            itemView.findViewById<RecyclerView>(ViewIds.orderTypeList)?.apply {
                adapter = orderTypeAdapter
            }
        }

        /**
         * The items are recomputed from the host on every full bind, so a change to the host's
         * enabledEditors appears the next time this row binds.
         */
        fun updateSelectedType() {
            orderTypeAdapter.items = Oe2OrderType.typesFor(modifiedListener.enabledEditors)
        }

        override fun bindEditorType(editorType: Oe2EditorType) {
            updateSelectedType()

            // The listener is detached while the host's current order is selected again. A
            // selection callback triggered by setSelectedPositions therefore cannot reach setOrder
            // and send the host's own value back to it.
            orderTypeAdapter.selectionListener = null

            Oe2OrderType.fromOrderTypeToken(modifiedListener.order)?.let {
                // indexOf yields -1 when the host's current type is not in the recomputed list.
                orderTypeAdapter.setSelectedPositions(orderTypeAdapter.items.indexOf(it))
            }

            orderTypeAdapter.selectionListener = selectionListener
        }
    }

    /**
     * Base for every editor row. It wires the dismiss button and header from the host once at
     * construction, and splits binding into a full bindEditorType and a payload-only
     * onPayloadChanged.
     */
    abstract class EditorViewHolder(
        view: View, dismissAction: () -> Unit, m_editorModifiedListener: EditorHost
    ) : RecyclerView.ViewHolder(view) {

        val modifiedListener: EditorHost = m_editorModifiedListener

        /**
         * Assigned by onCreateViewHolder right after construction. Reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var m_editorAdapter: OrderEditorAdapter

        init {
            // isAutoAdjusted is read only here, so a recycled holder keeps the header visibility
            // taken from the host when the holder was created.
            val isAutoAdjusted = modifiedListener.isAutoAdjusted

            // The dismiss button is looked up without a null check, so every editor layout must
            // contain it. The three header views below are optional.
            with(itemView.findViewById<View>(ViewIds.dismissButton)) {
                this.setOnClickListener { dismissAction() }
                this.visibility = if (isAutoAdjusted) View.VISIBLE else View.GONE
            }

            itemView.findViewById<View>(ViewIds.editorTitle)?.visibility = if (isAutoAdjusted) View.VISIBLE else View.GONE
            itemView.findViewById<View>(ViewIds.editorHeaderDivider)?.visibility = if (isAutoAdjusted) View.VISIBLE else View.GONE
            itemView.findViewById<View>(ViewIds.editorHeaderSpace)?.visibility = if (isAutoAdjusted) View.VISIBLE else View.GONE
        }

        /**
         * bindEditor passes no payloads, which means a full bind. bindEditorWithPayloads passes
         * only non-empty lists here.
         */
        fun bind(editorType: Oe2EditorType, payloads: List<Any>? = null) {
            if (payloads == null) {
                bindEditorType(editorType)
            } else {
                onPayloadChanged(editorType, payloads)
            }
        }

        abstract fun bindEditorType(editorType: Oe2EditorType)

        /**
         * By default payloads are ignored, so a holder that does not override this keeps its views
         * as they are on a partial rebind.
         */
        open fun onPayloadChanged(editorType: Oe2EditorType, payloads: List<Any>) = Unit

        /**
         * Supplies the link button for both the quantity wheel and the price wheel.
         */
        fun createPicker(container: ViewGroup, listener: View.OnClickListener, selectedItem: String): TextSelectionBar {
            return WheelSelector(container, listener, selectedItem)
        }
    }

    class MarketHoursViewHolder(parent: ViewGroup, dismissAction: () -> Unit, editorModifiedListener: EditorHost) :
        EditorViewHolder(parent.inflateView(LayoutIds.oe2ListEditor), dismissAction, editorModifiedListener) {
        private val marketHoursAdapter: Oe2MarketHoursAdapter = Oe2MarketHoursAdapter().apply {
            // The options are loaded once, when the holder is built; bindEditorType only updates
            // the selection.
            items = Oe2MarketHoursType.fromMarketHoursList(modifiedListener.marketHoursOptions)
        }

        private val selectionListener = SelectableAdapter.SelectionListener { _, items, _ ->
            val selectedMarketHours = marketHoursAdapter.items[items[0]]
            modifiedListener.setMarketHours(Oe2MarketHoursType.toMarketHours(selectedMarketHours))
        }

        private val recyclerView: RecyclerView? = itemView.findViewById(ViewIds.editorOptionsList)

        init {
            // editorTitle is required in this layout, because its lookup has no null check.
            itemView.findViewById<TextView>(ViewIds.editorTitle).setText(StringIds.marketHoursTitle)

            recyclerView?.apply {
                adapter = marketHoursAdapter
            }
        }

        override fun bindEditorType(editorType: Oe2EditorType) {
            marketHoursAdapter.selectionListener = null

            Oe2MarketHoursType.fromMarketHours(modifiedListener.marketHours)?.let {
                // Options are matched by marketHoursId rather than by equality. indexOfFirst gives
                // -1 when no option matches.
                marketHoursAdapter.setSelectedPositions(marketHoursAdapter.items.indexOfFirst { item -> item.marketHoursId == it.marketHoursId })
            }

            marketHoursAdapter.selectionListener = selectionListener
        }
    }

    class TifViewHolder(parent: ViewGroup, dismissAction: () -> Unit, editorModifiedListener: EditorHost) :
        EditorViewHolder(parent.inflateView(LayoutIds.oe2ListEditor), dismissAction, editorModifiedListener) {
        /**
         * Offers the time-in-force choices built from the host's editorTypes and stores the chosen
         * one through setPreset.
         */
        private val tifAdapter = TifAdapter(editorModifiedListener.orderRules, modifiedListener.accountRecord)

        private val selectionListener = SelectableAdapter.SelectionListener { _, items, _ ->
            val selectedTif = tifAdapter.items[items[0]]

            modifiedListener.setPreset(TifType.toOrderDestination(selectedTif))
        }

        private val recyclerView: RecyclerView? = itemView.findViewById(ViewIds.editorOptionsList)

        init {
            itemView.findViewById<TextView>(ViewIds.editorTitle).setText(StringIds.timeInForceTitle)

            recyclerView?.apply {
                adapter = tifAdapter
            }
        }

        private fun updateSelectedTif() {
            // Rebuilt on every full bind and again on a SPINNER_SELECTION_CHANGED payload, so the
            // list follows the host's current editor types.
            tifAdapter.items = TifType.fromOrderDestinations(modifiedListener.editorTypes)
        }

        override fun bindEditorType(editorType: Oe2EditorType) {
            updateSelectedTif()

            tifAdapter.selectionListener = null

            TifType.fromOrderDestination(modifiedListener.preset)?.let {
                // The preset is matched to an item by its tif field; -1 when none matches.
                tifAdapter.setSelectedPositions(tifAdapter.items.indexOfFirst{item -> item.tif == it.tif })
            }

            // The market-hours list and its callback are pushed to the adapter only while the host
            // reports the market as open.
            if (modifiedListener.isMarketOpen) {
                tifAdapter.updateHours(modifiedListener.marketHours, modifiedListener.marketHoursOptions)
                tifAdapter.setCallback(object : TifAdapter.MarketHoursCallback {
                    override fun onMarketHoursSelected(marketHours: MarketHours) {
                        modifiedListener.setMarketHours(marketHours)
                    }
                })
            }

            tifAdapter.selectionListener = selectionListener
        }

        override fun onPayloadChanged(editorType: Oe2EditorType, payloads: List<Any>) {
            if (payloads.contains("SPINNER_SELECTION_CHANGED")) {
                updateSelectedTif()
            }
        }
    }

    /**
     * Edits either the amount or the quantity through a custom keyboard, a quantity wheel and
     * percentage buttons. Its two tabs switch the host's isValid flag: the first tab sets it false
     * and the second sets it true.
     */
    class AmountViewHolder(parent: ViewGroup, dismissAction: () -> Unit, editorModifiedListener: EditorHost) :
        EditorViewHolder(parent.inflateView(LayoutIds.oe2AmountEditor), dismissAction, editorModifiedListener) {
        private val summaryView: TextView = itemView.findViewById(ViewIds.amountSummary)
        private val tabLayout = itemView.findViewById<TabLayout>(ViewIds.amountTabs)
        /**
         * Both getTabAt calls use !!, so the amount layout must define at least two tabs.
         */
        private val tabTwo = tabLayout.getTabAt(1)!!

        private var inputConnection: InputConnection? = null
        private var inputListener: OrderTextWatcher? = null
        private var priceWheel: PriceWheelComponent? = null

        private val tabOne = tabLayout.getTabAt(0)!!

        /**
         * Each tab selection writes the mode into the shared host first, then refresh rebuilds the
         * spinner, estimate and amount views from that new state.
         */
        private val tabListener = object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) = Unit

            override fun onTabUnselected(tab: TabLayout.Tab) = Unit

            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab == tabOne) {
                    modifiedListener.isValid = false
                    refresh()
                } else if (tab == tabTwo) {
                    modifiedListener.isValid = true
                    refresh()
                }
            }
        }

        /**
         * The click listeners are created once, but they read inputConnection when clicked. They
         * therefore write to whichever connection the latest bind opened.
         */
        private val button25 = itemView.findViewById<TextView>(ViewIds.percent25).apply {
            setOnClickListener(createPercentListener(0.25))
        }
        private val button50 = itemView.findViewById<TextView>(ViewIds.percent50).apply {
            setOnClickListener(createPercentListener(0.5))
        }
        private val button75 = itemView.findViewById<TextView>(ViewIds.percent75).apply {
            setOnClickListener(createPercentListener(.75))
        }
        private val button100 = itemView.findViewById<TextView>(ViewIds.percent100).apply {
            setOnClickListener(createPercentListener(1.0))
        }
        private val estimateView = itemView.findViewById<TextView>(ViewIds.estimateValue)
        private val estimateLabel = itemView.findViewById<TextView>(ViewIds.estimateLabel)

        override fun bindEditorType(editorType: Oe2EditorType) {
            // QUANTITY types into the host's totalInput and AMOUNT into percentInput. A new
            // connection is opened on each bind, and the keyboard gets null when the chosen input
            // is null.
            inputConnection = when (editorType) {
                Oe2EditorType.QUANTITY -> modifiedListener.totalInput
                else -> modifiedListener.percentInput
            }?.onCreateInputConnection(EditorInfo())

            // Only QUANTITY gets the primaryEditor watcher. Its touchedBy is set to Dropdown when
            // the wheel applies a value.
            inputListener = when (editorType) {
                Oe2EditorType.QUANTITY -> modifiedListener.primaryEditor
                else -> null
            }

            val keyboardView = itemView.findViewById<Oe2KeyboardView>(ViewIds.oe2Keyboard)

            keyboardView.inputConnection = inputConnection
            keyboardView.inputListener = inputListener

            // The listener is removed while the tab matching host.isValid is selected. Restoring
            // the tab therefore does not write isValid back or run refresh.
            tabLayout.removeOnTabSelectedListener(tabListener)

            tabLayout.selectTab(if (modifiedListener.isValid) tabTwo else tabOne)

            tabLayout.addOnTabSelectedListener(tabListener)

            tabTwo.text = modifiedListener.orderRules.unitName

            // In simulated mode only the tab of the current mode stays visible; the other tab's
            // view is hidden.
            if (modifiedListener.isSimulated) {
                val unselectedTab = if (modifiedListener.isValid) tabOne else tabTwo
                unselectedTab.view.visibility = View.GONE
            }
            tabLayout.visibility = if (modifiedListener.isPreview) View.VISIBLE else View.GONE

            updateEstimate(modifiedListener)
            updateSpinner()

            updateAmountViews()
        }

        override fun onPayloadChanged(editorType: Oe2EditorType, payloads: List<Any>) {
            // A spinner selection rebuilds the wheel. Estimated-amount and percent-input changes
            // recompute the summary, and a percent-input change also refreshes the percentage
            // buttons and estimate views.
            if (payloads.contains("SPINNER_SELECTION_CHANGED")) {
                updateSpinner()
            }
            if (payloads.contains("ESTIMATED_AMOUNT_CHANGE") || payloads.contains("PERCENT_INPUT_CHANGED")) {
                updateEstimate(modifiedListener)
            }
            if (payloads.contains("PERCENT_INPUT_CHANGED")) {
                updateAmountViews()
            }
        }

        fun updateSpinner() {
            val orderRules = modifiedListener.orderRules

            // When high precision is not needed, a new wheel is built over spinnerContainer on
            // every call, starting at the host's currentPrice. Otherwise, an existing wheel has
            // its container hidden and is dropped. With high precision and no wheel, nothing
            // happens.
            val fromAutoAdjustedQuantity = OrderParamItemQty.needsHighPrecision(orderRules)
            if (!fromAutoAdjustedQuantity) {
                val wheel = object : PriceWheelComponent(itemView.findViewById<ViewGroup>(ViewIds.spinnerContainer)) {
                    override fun createLinkButton(listener: View.OnClickListener, selected: String) =
                        createPicker(container(), listener, selected)
                }.apply {
                    setValueListener((object : DefaultWheelDialog.WheelDialogCallbacks {
                        override fun onApply() {
                            // Applying does nothing while no input connection has been opened.
                            inputConnection?.let { ic ->
                                inputListener?.touchedBy = OrderEntryTelemetryManager.TouchedBy.Dropdown

                                val selectedQuantity = value

                                val formattedSelected = OrderUtils.formatQuantityValue(selectedQuantity.toDouble())

                                val etExtractedText = ic.getExtractedText(ExtractedTextRequest(), 0)
                                // Deleting the full text length on both sides of the cursor clears
                                // the whole field wherever the cursor sits. The committed value
                                // then replaces the old text instead of being inserted into it.
                                ic.deleteSurroundingComposing(etExtractedText.text.length, etExtractedText.text.length)
                                ic.commitComposedText(formattedSelected, 1)

                                // Rebinds only this row with the payload. That goes through
                                // onPayloadChanged, so the wheel is rebuilt without a full bind.
                                m_editorAdapter.notifyItemChanged(adapterPosition, "SPINNER_SELECTION_CHANGED")
                            }
                        }

                        override fun onDismiss() {
                        }
                    }))
                }

                priceWheel = wheel

                val wheelConfig = modifiedListener.editorComponent
                wheelConfig.setStartValue(modifiedListener.currentPrice)
                wheel.applyConfig(wheelConfig.setDisplayMode(6))
                wheel.show()
            } else if (priceWheel != null) {
                BaseUIUtil.setVisible(itemView.findViewById<View>(ViewIds.spinnerContainer), false)
                priceWheel = null
            }
        }

        /**
         * Fills the input with a share of a value parsed from the host: the account's cash
         * quantity text when isValid is set, otherwise the host's symbol. The sign is dropped by
         * abs, so with -400 the 25% button gives 0.25 × 400 = 100.0. Nothing happens if no
         * connection is open or the text does not parse.
         */
        fun createPercentListener(percent: Double) = View.OnClickListener {
            val buyingPower = modifiedListener.run { StringUtils.notNull(if (isValid) accountRecord.cashQuantityText() else symbol) }
            val available = NumberUtils.parseDouble(buyingPower)
            val ic = inputConnection

            if (ic != null && available != null) {
                val extractedText = ic.getExtractedText(ExtractedTextRequest(), 0)
                // The existing text is cleared before the computed value is committed, so the
                // button replaces the field rather than appending to it.
                ic.deleteSurroundingComposing(extractedText.text.length, extractedText.text.length)

                var resultDisplayed = percent * Math.abs(available)

                val requiredMultiple = modifiedListener.orderRules.requiredMultiple
                val priceDecimals = modifiedListener.orderRules.priceDecimals

                if (requiredMultiple != null) {
                    // Rounds to a multiple of the required lot size, never down to zero
                    val remainder = resultDisplayed % requiredMultiple
                    // additional is true when the remainder is at least half the multiple. With
                    // 250 and multiple 100 the remainder is 50, so it is true; with 230 the
                    // remainder is 30, so it is false. The flag sets the rounding direction. When
                    // roundToLotSize changed the value, it also decides whether one clamped
                    // multiple is added or subtracted.
                    val additional = remainder >= requiredMultiple / 2
                    val roundedQuantity = OrderUtils.roundToLotSize(resultDisplayed, requiredMultiple.toDouble(), additional)
                    if (roundedQuantity != resultDisplayed) {
                        resultDisplayed = if (additional) {
                            NumberFieldFormatter.addClamped(roundedQuantity, requiredMultiple, false, true)
                        } else {
                            NumberFieldFormatter.subtractClamped(roundedQuantity, requiredMultiple, false, true)
                        }
                    }
                    // A zero result is raised to one full multiple, so a percentage button always
                    // fills in a non-empty quantity.
                    if (resultDisplayed == 0.0) {
                        resultDisplayed = requiredMultiple.toDouble()
                    }
                } else if (!CommonUtils2.isNullOrZero(priceDecimals)) {
                    // Without a lot size, a non-zero priceDecimals rounds to that many places with
                    // HALF_DOWN. BigDecimal.valueOf(12.345) at 2 places gives 12.34, because the
                    // tie goes down.
                    resultDisplayed = BigDecimal.valueOf(resultDisplayed).setScale(priceDecimals!!, RoundingMode.HALF_DOWN).toDouble()
                }
                // When the host is editable the Double is written, so 250.0 becomes "250.0".
                // Otherwise toInt truncates toward zero, so 250.7 becomes "250".
                ic.commitComposedText((if (modifiedListener.isEditable) resultDisplayed else resultDisplayed.toInt()).toString(), 1)
            }
        }

        /**
         * True when the trade direction is opposite to the sign of the value read from the host's
         * symbol and the order builder is not crypto. That means a sell with a positive value or a
         * buy with a negative one. The host's inputHandler must be non-null.
         */
        fun isEditorVisible(): Boolean {
            val position = modifiedListener.run { symbol }
            val tradeAction = modifiedListener.run { inputHandler!! }

            return (tradeAction.isSell && PositionUtils.isPositiveNumber(position) || tradeAction.isBuy && PositionUtils.isNegativeNumber(position)) &&
                    !SecurityType.isCrypto(modifiedListener.run { orderBuilder })
        }

        /**
         * Called after a tab change; it re-reads the host in the same order bindEditorType uses:
         * spinner, estimate, then amount views.
         */
        fun refresh() {
            updateSpinner()
            updateEstimate(modifiedListener)
            updateAmountViews()
        }

        /**
         * The percentage buttons, estimate value and estimate label appear or disappear together.
         * Their texts are updated only while they are visible.
         */
        fun updateAmountViews() {
            val isBuySellSupported = isEditorVisible()

            if (isBuySellSupported) {
                if (modifiedListener.isValid) {
                    val suffix = modifiedListener.accountRecord.formattedAccountSuffix()
                    with(modifiedListener) {
                        // A null account suffix leaves the account id on its own.
                        estimateView.text = if (suffix == null) accountId else "$accountId $suffix"
                    }
                    estimateLabel.setText(StringIds.availableCashLabel)
                } else {
                    with(modifiedListener) {
                        estimateView.text = "$symbol $currencyCode"
                    }
                    estimateLabel.setText(StringIds.currentPositionLabel)
                }
            }

            val visibility = if (isBuySellSupported) View.VISIBLE else View.GONE
            button25.visibility = visibility
            button50.visibility = visibility
            button75.visibility = visibility
            button100.visibility = visibility
            estimateView.visibility = visibility
            estimateLabel.visibility = visibility
        }

        fun updateEstimate(modifiedListener: EditorHost) {
            val exchange = modifiedListener.exchange
            // The summary uses the opposite condition to updateAmountViews, and it also needs a
            // non-empty exchange.
            val isBuySellSupported = !exchange.isNullOrEmpty() && !isEditorVisible()

            summaryView.visibility = if (isBuySellSupported) View.VISIBLE else View.GONE

            val isValid = modifiedListener.isValid
            val isCrypto = modifiedListener.run { SecurityType.isCrypto(orderBuilder) }

            val textId: Int
            val contentDescriptionId: Int

            // isValid selects the quantity strings and otherwise the amount strings. For crypto,
            // the visible text string also serves as the content description.
            when {
                isValid -> {
                    textId = if (isCrypto) StringIds.estimatedCryptoQuantityText else StringIds.estimatedQuantityText
                    contentDescriptionId = if (isCrypto) textId else StringIds.estimatedQuantityDescription
                }
                else -> {
                    textId = if (isCrypto) StringIds.estimatedCryptoAmountText else StringIds.estimatedAmountText
                    contentDescriptionId = if (isCrypto) textId else StringIds.estimatedAmountDescription
                }
            }

            // The exchange value is the only format argument for both the text and the
            // accessibility description.
            summaryView.text = Localizer.format(textId, exchange)
            summaryView.contentDescription = Localizer.format(contentDescriptionId, exchange)
        }
    }

    /**
     * Edits either the limit or the stop price. The editor type chooses the target input, the
     * title and the base value of the price wheel.
     */
    class PriceViewHolder(parent: ViewGroup, dismissAction: () -> Unit, editorModifiedListener: EditorHost) :
        EditorViewHolder(parent.inflateView(LayoutIds.oe2PriceEditor), dismissAction, editorModifiedListener) {
        private val titleView = itemView.findViewById<TextView>(ViewIds.editorTitle)

        private var inputConnection: InputConnection? = null
        private var inputListener: OrderTextWatcher? = null

        override fun bindEditorType(editorType: Oe2EditorType) {
            // The wheel is built before inputConnection is assigned. This works because onApply
            // reads the connection only when a value is applied.
            updatePriceSpinner(editorType, modifiedListener)

            inputConnection = when (editorType) {
                Oe2EditorType.LIMIT_PRICE -> modifiedListener.limitPriceInput
                else -> modifiedListener.stopPriceInput
            }?.onCreateInputConnection(EditorInfo())

            // Only LIMIT_PRICE gets the secondaryEditor watcher that is marked as touched by the
            // dropdown.
            inputListener = when (editorType) {
                Oe2EditorType.LIMIT_PRICE -> modifiedListener.secondaryEditor
                else -> null
            }

            val keyboardView = itemView.findViewById<Oe2KeyboardView>(ViewIds.oe2Keyboard)

            keyboardView.inputConnection = inputConnection
            keyboardView.inputListener = inputListener

            modifiedListener.run {
                // Fractional price rules switch the keyboard to signed number input.
                if (orderRules.priceRule.isFractional) {
                    keyboardView.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED)
                }
            }

            updateTitle(editorType)
        }

        private fun updateTitle(editorType: Oe2EditorType) {
            val titleStringId = when (editorType) {
                Oe2EditorType.LIMIT_PRICE -> StringIds.limitPriceTitle
                else -> StringIds.stopPriceTitle
            }

            titleView.setText(titleStringId)
        }

        override fun onPayloadChanged(editorType: Oe2EditorType, payloads: List<Any>) {
            if (payloads.contains("SPINNER_SELECTION_CHANGED")) {
                updatePriceSpinner(editorType, modifiedListener)
            }
        }

        /**
         * The wheel counts whole steps of roundedBase: LIMIT_PRICE uses the host's amount as its
         * source value and other types use quantity. With quantity 12.5 and roundedBase 0.5, the
         * wheel starts at step 25.0. A ruleMin of 10 then sets the minimum to step 20.
         */
        fun updatePriceSpinner(editorType: Oe2EditorType, modifiedListener: EditorHost) {
            val quantity = when (editorType) {
                Oe2EditorType.LIMIT_PRICE -> modifiedListener.amount
                else -> modifiedListener.quantity
            }

            val orderRules = modifiedListener.orderRules
            val roundedBase = OrderUtils.getRoundedValue(quantity, orderRules)
            val basePrice = orderRules.priceRule.getPrice(roundedBase)
            val ruleData = orderRules.ruleData
            val ruleMin = ruleData?.priceMin
            val ruleMax = ruleData?.priceMax
            // Without rule data or a rule bound, the minimum falls back to roundedBase and the
            // maximum to Double.MAX_VALUE.
            val minAmount = if (ruleData != null && ruleMin != null) ruleMin else roundedBase
            val maxAmount = if (ruleData != null && ruleMax != null) ruleMax else Double.MAX_VALUE
            val spinner = object : NumberFieldFormatter(itemView.findViewById<ViewGroup>(ViewIds.spinnerContainer), basePrice.value) {
                // The none label parses to PriceRule.MIN_VALUE. A parsed value that PriceRule
                // flags as the max value becomes null.
                override fun parseText(string: String?): Double? = if (PriceRule.isNoneLabel(string)) {
                    PriceRule.MIN_VALUE
                } else {
                    orderRules.priceRule.parse(string)?.takeIf { !PriceRule.isMaxValue(it.value) }?.value
                }

                // Formats the current wheel value, not the given one
                override fun formatValue(value: Double) = OrderUtils.getPriceString(
                    this.value * step,
                    modifiedListener.orderRules.priceRule,
                    true
                )

                override fun createLinkButton(listener: View.OnClickListener, selected: String) =
                    createPicker(container(), listener, selected)

                override fun createAdapters(inHolder: PriceIncrementRule): Array<FormattedValueSource> {
                    val priceRule = modifiedListener.orderRules.priceRule

                    // Fractional rules allow the wheel far below zero and adjustable ones start at
                    // zero. Other rules use minAmount in steps of its own rounded value, or one
                    // increment when minAmount is not a valid number.
                    val minWheelValue = when {
                        priceRule.isFractional -> -1e6
                        priceRule.isAdjustable -> 0.0
                        else -> if (CommonUtils2.isValidNumber(minAmount)) {
                            minAmount / OrderUtils.getRoundedValue(minAmount, orderRules)
                        } else {
                            inHolder.getIncrement()
                        }
                    }

                    // The minimum is set on inHolder.copy() rather than on inHolder itself before
                    // the superclass builds the adapters.
                    return super.createAdapters(inHolder.copy().setMinPrice(minWheelValue))
                }

                override fun createLabels(holder: PriceIncrementRule): Array<FormattedValueSource> =
                    applyCurrentItem(holder.displayMode, arrayOf(TifPriceFormatter(holder, basePrice.value, modifiedListener)))
            }.apply {
                setValueListener((object : DefaultWheelDialog.WheelDialogCallbacks {
                    override fun onApply() {
                        inputConnection?.let { ic ->
                            inputListener?.touchedBy = OrderEntryTelemetryManager.TouchedBy.Dropdown

                            val selectedPrice = value

                            // formatValue renders the wheel's current value times its step
                            // whatever argument it gets. notNull and trim keep a null or padded
                            // result from reaching the input.
                            val formattedSelected = formatValue(selectedPrice.toDouble())

                            val etExtractedText = ic.getExtractedText(ExtractedTextRequest(), 0)

                            ic.deleteSurroundingComposing(etExtractedText.text.length, etExtractedText.text.length)
                            ic.commitComposedText(StringUtils.notNull(formattedSelected).trim(), 1)

                            // Only this row is rebound, through onPayloadChanged, which rebuilds
                            // the price wheel.
                            m_editorAdapter.notifyItemChanged(adapterPosition, "SPINNER_SELECTION_CHANGED")
                        }
                    }

                    override fun onDismiss() {
                    }
                }))
            }

            val wheelConfig = run {
                val currentPrice = quantity / roundedBase

                // The start value falls back to 0.0 when CommonUtils2.isValidNumber rejects the
                // quotient. The bounds are converted into steps only when the raw amounts pass the
                // same check.
                PriceIncrementRule(if (!CommonUtils2.isValidNumber(currentPrice)) 0.0 else currentPrice, 1.0).apply {
                    if (CommonUtils2.isValidNumber(minAmount)) {
                        setMinPrice(minAmount / roundedBase)
                    }
                    if (CommonUtils2.isValidNumber(maxAmount)) {
                        setMaxPrice(maxAmount / roundedBase)
                    }
                }
            }

            spinner.applyConfig(wheelConfig.setDisplayMode(6))
            spinner.show()
        }
    }
}
