/*
 * Builds the focused order-entry field controls (quantity, a crypto-only amount control, limit
 * price, account, order type and time in force) over one container view and keeps them in step
 * with live data from the fragment's subscription. Observers registered in init push order rules,
 * order data and the order ticket to every entry in the controls list, and onOrderDataApplied then
 * refreshes views, increments, limit price and the crypto value sync. User edits reach
 * onControlChanged through one shared toggle listener, which is disabled while a ticket is being
 * applied. Three inner callback objects answer the editor pager, the field controls and the pad
 * price editor from this controller's state. saveEditorChanges writes the focused editor's values
 * back as a new order ticket. Shared state includes marketHours, autoFillEnabled, and the amount
 * mode and control type kept in the view model.
 */
package atws.impact.orders

import account.Account
import android.os.Bundle
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import atws.app.R
import atws.shared.activity.orders.BaseOrderEntryDataHolder
import atws.shared.activity.orders.CryptoDisplayRule
import atws.shared.activity.orders.OrderEditorParams
import atws.shared.activity.orders.MarketHoursFilter
import atws.shared.activity.orders.OrderDataParcelable
import atws.shared.activity.orders.OrderEntryLiveData
import atws.shared.activity.orders.OrderEntryViewModel
import atws.shared.activity.orders.OrderParamItem
import atws.shared.activity.orders.OrderParamValueHolder
import atws.shared.activity.orders.OrderPriceCalculator
import atws.shared.activity.orders.OrderTouchHandler
import atws.shared.activity.orders.OrderUtils
import atws.shared.activity.orders.PriceEditorContext
import atws.shared.activity.orders.oe2.MarketHours
import atws.shared.activity.orders.oe2.Oe2EditorType
import atws.shared.activity.orders.oe2.Oe2OrderType
import atws.shared.activity.orders.oe2.Oe2EditorViewPagerController
import atws.shared.orders.preview.OrderPreviewUtil
import atws.shared.ui.component.WheelAdapterLogicHolder
import app.contracts.SecurityType
import control.FractionalPrice
import control.Record
import control.TradeAction
import app.orders.editors.AccountOrderParam
import app.orders.editors.AmountItem
import app.orders.editors.LimitPriceOrderParam
import editors.OrderTypeParam
import app.orders.editors.OrderValueSync
import editors.PadLimitPriceOrderParam
import app.orders.editors.QuantityModeItem
import app.orders.editors.ImpactOrderParamQty as SizeOrderParam
import app.orders.editors.TimeInForceEditor
import app.impact.ImpactOrderSubscription
import app.impact.OrderFactory
import java.util.function.Predicate
import messages.InvalidDataException
import orders.OrderData
import orders.OrderItem
import orders.OrderDestination
import orders.OrderRulesResponse
import orders.OrderTypeSpec
import orders.OrderTypeToken
import orders.PositionDataHolder
import orders.TimeInForce
import portfolio.Position
import orderui.InputState
import app.orders.ui.EditorTypeParcel as Oe2EditorInitData
import app.orders.ui.OrderEntryFieldBinder
import app.orders.ui.OrderEntryPresets
import orderui.OrderParamActionCallbacks
import utils.CommonUtils2
import utils.NumberUtils
import app.logging.StringUtils
import app.orders.ui.OrderTextWatcher
import atws.shared.ui.component.PriceIncrementRule
import utils.PrefixedLogger

/**
 * Acts as the pager's DismissListener; dismiss only logs.
 */
class ImpactFocusedOrderController(
    val fragment: ImpactFocusedOrderEditFragment,
    val view: View,
    editorInitData: Oe2EditorInitData,
    val intentData: OrderEntryPresets
) : Oe2EditorViewPagerController.DismissListener {
    val logger = PrefixedLogger("ImpactFocusedOrderController")
    /**
     * Amount mode, control type and the saved local order id are read and written through this
     * holder, obtained from the fragment's activity.
     */
    val orderEntryDataHolder: OrderEntryViewModel = OrderEntryViewModel.obtain(fragment.activity)
    /**
     * Every bound field control; the rules, data, ticket, update, clear, deactivate and release
     * loops all iterate it. Entries are nullable because amountControl is null outside crypto
     * mode, and setupLimitPrice swaps the limit price entry when it replaces that control.
     */
    private val controls: MutableList<OrderEntryFieldBinder?> = ArrayList()

    // --- Editor integration ---
    val orderEditor = Oe2EditorViewPagerController(this)

    // Filters the market hours offered by the editor
    val dataProvider: Predicate<MarketHours> = object : MarketHoursFilter() {
        override fun isOrderAllowed(): Boolean = false
        override fun getOrderRulesResponse(): OrderRulesResponse? = this@ImpactFocusedOrderController.orderRules
        override fun getSessionStatus(): OrderTypeSpec? = selectedOrderType
    }

    // Cleared when the order rules carry presets this editor can't handle
    private var autoFillEnabled = true

    /**
     * The three callback objects are declared before init, so they are already initialised when
     * the controls built there take paramsCallbacks and the pad limit price control takes
     * priceCallbacks.
     */
    private val padCallbacks = ImpactPadCallbacks()
    val paramsCallbacks = ImpactParamsCallbacks()
    private val priceCallbacks = ImpactPriceCallbacks()

    /**
     * Starts REGULAR; set from the ticket's outside-RTH flag, from the pad's setMarketHours and
     * from setTifDefOutsideRth. isOutsideRth and the TIF branch of saveEditorChanges read it.
     */
    private var marketHours: MarketHours = MarketHours.REGULAR

    // --- Callbacks ---
    private val valueChangeListener: OrderParamItem.EnableToggleListener =
        object : OrderParamItem.EnableToggleListener() {
            // Disabled only around ticket application in onOrderTicketLoaded, so values set while
            // applying a ticket do not reach the fragment callbacks or the crypto sync; such
            // changes are logged as warnings and dropped.
            override fun onChange(control: Any?, value: Any?) {
                if (!isEnabled()) {
                    CommonUtils2.warning("Change ignored $control|value$value", true)
                    return
                }
                onControlChanged(control, value)
            }
        }

    /**
     * Attached to the quantity and amount controls; forwards the touch to the subscription's order
     * template and does nothing when there is no subscription.
     */
    private val previewTouchListener = OrderTouchHandler { touchedBy ->
        getSubscription()?.getOrderTemplate()?.onTouched(touchedBy)
    }

    /**
     * Same forwarding as the preview handler, but attached to the limit price control in
     * setupLimitPrice.
     */
    private val commitTouchListener = OrderTouchHandler { touchedBy ->
        getSubscription()?.getOrderTemplate()?.onTouched(touchedBy)
    }

    // --- Data binding ---
    val quantityControl: QuantityModeItem
    /**
     * Created only when the record is crypto at construction time; null otherwise.
     */
    val amountControl: AmountItem?
    var limitPriceControl: LimitPriceOrderParam? = null
        private set
    var accountControl: AccountOrderParam
        private set
    /**
     * Built as an OrderTypeSpinnerControl, whose applyValue only updates the shown label.
     */
    val orderTypeControl: OrderTypeParam
    val tifControl: TimeInForceEditor

    /**
     * Local copy of the amount mode, seeded in init from the ticket or the data holder;
     * onAmountModeChanged updates it only outside crypto mode.
     */
    var isAmountMode = false
        private set
    /**
     * Makes checkOrderTypeInRange a one-time check per controller.
     */
    private var orderTypeRangeChecked = false
    /**
     * Exists only in crypto mode; every use goes through a safe call.
     */
    private var controlsValueSync: OrderValueSync? = null

    // --- View references ---
    val keypadContainer: View?

    init {
        // --- Observe live data ---
        val subscription = fragment.getSubscription()
        // With no subscription, none of the rules, data or ticket observers are registered, and
        // the controls never receive data from them.
        val orderEntryLiveData = subscription?.getOrderEntryLiveData()
        // Observers bound to the view lifecycle are removed when the fragment's view is destroyed.
        val owner = fragment.viewLifecycleOwner
        orderEntryLiveData?.orderRulesLiveData()?.observe(owner) { response ->
            onOrderRulesLoaded(editorInitData, response)
        }
        val orderTicketData = orderEntryLiveData?.orderTicketLiveData()
        // Order data is only followed while there is no order ticket yet
        if (orderTicketData?.value == null && orderEntryLiveData != null) {
            // If a ticket already exists at construction, order data is never observed; a ticket
            // arriving later does not remove this observer.
            orderEntryLiveData.orderDataLiveData()?.observe(owner) { data -> onOrderDataLoaded(data) }
        }
        // The ticket observer is registered whether or not a ticket exists yet.
        orderTicketData?.observe(owner) { parcelable -> onOrderTicketLoaded(parcelable) }

        // --- Build controls ---
        val containerView: View = view.findViewById(R.id.gt_focused_oe_container)
        val activity = fragment.activity

        // Built disabled; the editor, plus and minus view ids are passed as the first, fifth and
        // sixth indexes.
        quantityControl = QuantityModeItem(
            paramsCallbacks,
            OrderEditorParams()
                .setEnabled(false)
                .setView(containerView)
                .setListener(valueChangeListener)
                .setActivity(fragment.activity)
                .setFirstIndex(R.id.QtyEditor)
                .setFifthIndex(R.id.QtyPlus)
                .setSixthIndex(R.id.QtyMinus)
                .setValue(false)
        )
        // Focused mode and the preview touch tracker are set after construction, not through the
        // builder.
        quantityControl.setFocusedMode(true)
        quantityControl.setTouchTracker(previewTouchListener)

        // The crypto decision is taken once here and decides whether amountControl and
        // controlsValueSync exist; isCryptoMode is still re-evaluated on each later call.
        val crypto = isCryptoMode()
        amountControl = if (crypto) {
            // Uses its own editor id but the same plus and minus ids as the quantity control.
            AmountItem(
                paramsCallbacks,
                OrderEditorParams()
                    .setEnabled(false)
                    .setView(containerView)
                    .setListener(valueChangeListener)
                    .setActivity(fragment.activity)
                    .setFirstIndex(R.id.AmountEditor)
                    .setFifthIndex(R.id.QtyPlus)
                    .setSixthIndex(R.id.QtyMinus)
                    .setValue(false)
            )
        } else null

        amountControl?.setFocusedMode(true)
        amountControl?.setTouchTracker(previewTouchListener)

        // limitPriceControl is still null, so this always creates the control; it is not added to
        // controls there and joins the list through addAll below.
        setupLimitPrice(containerView)

        // Account uses the spinner, primary text and read-only value views instead of an editor
        // with plus and minus buttons.
        accountControl = AccountOrderParam(
            paramsCallbacks,
            OrderEditorParams()
                .setEnabled(false)
                .setView(containerView)
                .setListener(valueChangeListener)
                .setActivity(activity)
                .setThirdIndex(R.id.SpinnerAccount)
                .setFourthIndex(R.id.accountTextPrimary)
                .setSecondIndex(R.id.ReadOnlyAccountValue)
                .setValue(false)
        )

        orderTypeControl = OrderTypeSpinnerControl(
            paramsCallbacks,
            OrderEditorParams()
                .setEnabled(false)
                .setView(containerView)
                .setListener(valueChangeListener)
                .setFirstIndex(R.id.order_type_selector)
                .setSecondIndex(R.id.order_type_label)
                .setValue(false)
                .setActivity(activity)
        )

        // Unlike the other controls, the builder sets neither setEnabled(false) nor any view
        // index.
        tifControl = TimeInForceEditor(
            paramsCallbacks,
            OrderEditorParams()
                .setView(containerView)
                .setListener(valueChangeListener)
                .setActivity(activity)
                .setValue(false)
        )

        // List order is the order in which rules, data and tickets are applied; amountControl may
        // be a null entry.
        controls.addAll(listOf(quantityControl, amountControl, limitPriceControl, accountControl, orderTypeControl, tifControl))

        // Initialize editor
        orderEditor.setEditorHost(padCallbacks)
        // Init data must be in place before bindView.
        orderEditor.m_editorInitializerData = editorInitData
        orderEditor.bindView(view)

        // Read current amount mode from the order ticket or the data holder
        isAmountMode = getOrderTicket()?.getAmountMode() ?: orderEntryDataHolder.isAmountMode()

        // Observe state changes for editor sync
        orderEntryDataHolder.amountModeLiveData().observe(owner) { mode -> onAmountModeChanged(mode) }
        // Any control type change re-shows the quantity editor.
        orderEntryDataHolder.controlTypeLiveData().observe(owner) { onControlTypeChanged() }
        // Defaults the control type to QUANTITY only when none is set, which also fires the
        // observer just registered.
        if (orderEntryDataHolder.controlTypeLiveData().value == null) {
            orderEntryDataHolder.setControlType(BaseOrderEntryDataHolder.ControlType.QUANTITY)
        }

        if (crypto) {
            // Registered after the default is set; each later control type change recalculates the
            // crypto sync and refreshes both size controls.
            orderEntryDataHolder.controlTypeLiveData().observe(owner) { onSizeControlTypeChanged() }
            // amountControl!! holds because it is created whenever crypto is true.
            controlsValueSync = OrderValueSync(quantityControl, amountControl!!, orderTypeControl, paramsCallbacks)
        }
        keypadContainer = view.findViewById(R.id.keypadContainer)
    }

    // --- Private callback handlers ---

    private fun onOrderRulesLoaded(editorInitData: Oe2EditorInitData, response: OrderRulesResponse?) {
        // All three must hold for the dialog path: unsupported presets exist, the intent does not
        // ignore preset errors, and no ticket exists yet.
        val unsupportedPresets = response?.getPresets()?.getUnsupportedPresets()
        if (!unsupportedPresets.isNullOrEmpty() && !intentData.shouldIgnorePresetErrors() && getOrderTicket() == null) {
            // On this path the rules are not pushed to the controls and auto-fill is turned off.
            autoFillEnabled = false
            logger.log("OrderRules:: unsupported presets $unsupportedPresets")
            fragment.showUnsupportedOrderDialog()
        } else {
            // Each control receives the rules, possibly null, before the editor is refreshed.
            for (control in controls) {
                control?.setOrderRules(response)
            }
            // Re-selects the initial editor type with the spinner-selection reason, then all
            // controls are deactivated.
            orderEditor.notifyEditorChanged(editorInitData.editorType, "SPINNER_SELECTION_CHANGED")
            deactivateControls()
            logger.log("OrderRules=$response")
        }
    }

    /**
     * With non-null data, the amount mode is copied from isConfirmed() when that is non-null; a
     * null result leaves the mode unchanged.
     */
    private fun onOrderDataLoaded(data: OrderData?) {
        if (data != null) {
            val dataAmountMode = data.isConfirmed()
            if (dataAmountMode != null) {
                orderEntryDataHolder.setAmountMode(dataAmountMode)
            }
        }
        for (control in controls) {
            // Each control takes the data and then refreshes its view from the new value.
            control?.applyOrder(data)
            control?.getViewHolder()?.updateFromValue()
        }
        // The order type fallback runs only on the first load, before the shared refresh in
        // onOrderDataApplied.
        checkOrderTypeInRange()
        onOrderDataApplied()
        logger.log("OrderStatus=$data")
    }

    private fun onOrderTicketLoaded(parcelable: OrderDataParcelable?) {
        // Changes made while applying the ticket are not user edits
        valueChangeListener.disable()
        // Same per-control apply and view refresh as for order data, but using the ticket.
        for (control in controls) {
            control?.applyOrderData(parcelable)
            control?.getViewHolder()?.updateFromValue()
        }
        // Runs before the listener is re-enabled, so a fallback order type set here does not reach
        // onControlChanged.
        checkOrderTypeInRange()
        valueChangeListener.enable()
        onOrderDataApplied()
        // EXTENDED only when the ticket's outside-RTH flag converts to true and the order type
        // selected after the fallback allows outside RTH; otherwise REGULAR.
        marketHours = if (parcelable?.getOutsideRth().toBoolean() && selectedOrderType?.isOutsideRthAllowed() == true) {
            MarketHours.EXTENDED
        } else {
            MarketHours.REGULAR
        }
        if (logger.isDebugEnabled()) logger.log("orderTicket=$parcelable")
    }

    private fun onAmountModeChanged(newMode: Boolean?) {
        // Ignored in crypto mode or when the mode is unchanged. Example: stored false, new true,
        // not crypto, so isAmountMode becomes true, and only when the quantity input view exists
        // is cash mode applied and the quantity editor re-shown.
        if (isAmountMode != newMode && !isCryptoMode()) {
            isAmountMode = newMode!!
            val views = quantityControl.getViewHolder()
            if (views != null && views.getInputView() != null) {
                quantityControl.setCashMode(newMode)
                showQuantityEditor()
            }
        }
    }

    private fun onControlTypeChanged() {
        showQuantityEditor()
    }

    /**
     * The sync is recalculated first so that both size controls refresh from the recalculated
     * values.
     */
    private fun onSizeControlTypeChanged() {
        controlsValueSync?.recalculateFromControl(true)
        amountControl?.onUpdate()
        quantityControl.onUpdate()
    }

    /**
     * Every control refreshes, then the fragment's onViewCleanup runs.
     */
    private fun notifyControlsChanged() {
        for (control in controls) {
            control?.onUpdate()
        }
        fragment.onViewCleanup()
    }

    private fun onControlChanged(control: Any?, value: Any?) {
        // Controls are identified by equality with the controller's own fields; only one branch
        // below runs per change.
        val isQuantity = control == quantityControl
        val isLimitPrice = control == limitPriceControl
        val isOrderType = control == orderTypeControl
        if (isQuantity) {
            fragment.onQuantityChanged()
            refreshLimitPrice()
        } else if (isLimitPrice) {
            fragment.onLimitPriceChanged()
        } else if (control == tifControl) {
            fragment.onTifChanged()
        } else if (isOrderType) {
            // The crypto rule runs before the fragment hears of the new type, so amount mode and
            // control type are already adjusted; increments and TIF choices are refreshed
            // afterwards.
            checkCryptoRule()
            fragment.onOrderTypeChanged(Oe2OrderType.fromOrderTypeToken(selectedOrderType))
            refreshControls()
            refreshTif()
        }
        // Only order type, quantity, amount and limit price changes feed the crypto sync; account
        // and TIF changes do not.
        if (isCryptoMode() && (isOrderType || isQuantity || control === amountControl || isLimitPrice) && control != null) {
            controlsValueSync?.onItemChanged(control)
        }
    }

    private fun getRecord(): Record = intentData.getRecord()

    // --- Public API ---

    fun fillQuantityFromPosition() {
        // Uses the position text from the subscription's order rules; nothing happens when it is
        // absent.
        val positionSize = getSubscription()?.getOrderRules()?.position
        if (positionSize != null) {
            val number = NumberUtils.parseDoubleOrNull(positionSize)
            // The absolute value is used, so a position of -10 sets a quantity of 10; unparseable
            // text passes null to setQuantity.
            setQuantity(if (number != null) Math.abs(number) else null)
        }
    }

    /**
     * Refreshes only the size increments, not the other controls.
     */
    fun refreshControls() {
        quantityControl.updateIncrement()
        amountControl?.updateIncrement()
    }

    val selectedAccount: Account? get() = accountControl.getValue()?.getData() as Account?

    val quantity: Double? get() = quantityControl.getValue()?.getData() as Double?

    fun getAccount(): Account? = selectedAccount

    fun getAccountHolder(): AccountOrderParam = accountControl

    fun getOrderType(): OrderTypeSpec? = selectedOrderType

    fun refreshLimitPrice() {
        // The price is refreshed only when the record supports the order pad.
        if (isOrderPadEnabled()) {
            limitPriceControl?.refreshPrice()
        }
    }

    fun isQuantityValid(): Boolean = quantityControl.isValid()

    fun showQuantityEditor() {
        // Always selects the QUANTITY editor, whatever editor is focused.
        orderEditor.notifyEditorChanged(Oe2EditorType.QUANTITY, null)
    }

    fun deactivateControls() {
        for (control in controls) {
            control?.setActive(false)
        }
    }

    fun refreshTif() {
        tifControl.updateTifChoices()
    }

    // Replaces the limit price control when the pad variant becomes required
    fun setupLimitPrice(view: View) {
        val padEnabled = isOrderPadEnabled()
        val current = limitPriceControl
        // Creates a control when none exists, or when the pad is needed but the current control is
        // the plain kind; a pad control is never swapped back to a plain one.
        if (current == null || padEnabled && current !is PadLimitPriceOrderParam) {
            val builder = OrderEditorParams()
                .setEnabled(false)
                .setView(view)
                .setActivity(fragment.activity)
                .setFirstIndex(R.id.LmtPriceEditor)
                .setListener(valueChangeListener)
                .setSecondIndex(R.id.TextViewLimitValue)
                .setFifthIndex(R.id.LmtPricePlus)
                .setSixthIndex(R.id.LmtPriceMinus)
                .setValue(false)
            // Only the pad variant receives priceCallbacks.
            val control: LimitPriceOrderParam = if (padEnabled) {
                PadLimitPriceOrderParam(paramsCallbacks, builder, priceCallbacks)
            } else {
                LimitPriceOrderParam(paramsCallbacks, builder)
            }
            control.setFocused(true)
            control.setTouchTracker(commitTouchListener)
            // The new control replaces the old one in controls only if an old one existed, and it
            // is appended at the end, which changes the order of later apply loops.
            val previous = limitPriceControl
            if (previous != null) {
                controls.remove(previous)
                controls.add(control)
            }
            limitPriceControl = control
        }
    }

    /**
     * A null record gives a null conid-exchange string to createOrder.
     */
    fun createOrderFor(record: Record?): OrderItem? = createOrder(record?.conidExch())

    fun createOrder(conidEx: String?): OrderItem? {
        var order: OrderItem? = null
        // The order is built from the selected order type, the current limit price and the
        // intent's side.
        try {
            val orderType = selectedOrderType
            val limitPrice = limitPriceControl?.getValue()?.getData() as FractionalPrice?
            order = OrderFactory.createOrder(
                conidEx,
                orderType = orderType,
                limitPrice = limitPrice,
                side = intentData.getSide()
            )
        } catch (e: InvalidDataException) {
            // Only InvalidDataException is caught; it is logged and null returned, while other
            // exceptions propagate.
            logger.err(e.message, e)
        }
        return order
    }

    /**
     * Null until the order type control holds a value.
     */
    val selectedOrderType: OrderTypeSpec? get() = orderTypeControl.getValue()?.getData() as OrderTypeSpec?

    fun getSecType(): SecurityType = SecurityType.get(getRecord().secType())

    /**
     * Derived from the intent's side character.
     */
    fun getTradeAction(): TradeAction = TradeAction.get(intentData.getSide())

    /**
     * The TIF control's value is cast to OrderDestination.
     */
    fun getSelectedTif(): OrderDestination? = tifControl.getValue()?.value as OrderDestination?

    fun clearControls() {
        for (control in controls) {
            control?.clear()
        }
    }

    // In crypto mode the amount editor replaces the quantity editor while the amount control type is active
    val activeControl: SizeOrderParam get() {
        if (isCryptoMode() && amountControl != null) {
            return if (orderEntryDataHolder.controlTypeLiveData().value == BaseOrderEntryDataHolder.ControlType.AMOUNT) {
                amountControl
            } else {
                quantityControl
            }
        }
        return quantityControl
    }

    /**
     * Dismissal is only logged; no state is cleared.
     */
    override fun dismiss() {
        logger.log("dismiss")
    }

    /**
     * Re-evaluated from the record's security type on each call.
     */
    fun isCryptoMode(): Boolean = SecurityType.isCrypto(getSecType())

    /**
     * Whether the record supports order entry decides pad use, limit price refresh and
     * isPadForClose.
     */
    fun isOrderPadEnabled(): Boolean = OrderUtils.isOrderEntrySupported(getRecord())

    fun onOrderDataApplied() {
        // Steps run in this order: view updates and cleanup, crypto sync recalculation, increment
        // refresh, then limit price refresh.
        notifyControlsChanged()
        controlsValueSync?.recalculateFromControl(true)
        refreshControls()
        refreshLimitPrice()
    }

    fun saveState(bundle: Bundle?) {
        // Only the view model's state is saved; the controls' own values are not.
        orderEntryDataHolder.saveState(bundle)
    }

    fun restoreState(bundle: Bundle?) {
        // Restores only the local order id from the bundle.
        orderEntryDataHolder.restoreLocalOrderId(bundle)
    }

    /**
     * Requires a subscription; with none, the !! throws a NullPointerException, and orderRules,
     * getOrderTicket and their callers go through here.
     */
    fun getOrderEntryLiveData(): OrderEntryLiveData = getSubscription()?.getOrderEntryLiveData()!!

    /**
     * Returns 0.0 when no limit price is set, unlike the pad callbacks' getLimitPrice, which
     * returns Double.MAX_VALUE.
     */
    fun getLimitPrice(): Double {
        var price = 0.0
        val limitPrice = limitPriceControl?.getValue()?.getData() as FractionalPrice?
        if (limitPrice != null) {
            price = CommonUtils2.valueOrDefault(limitPrice.getDoubleValue(), 0.0)
        }
        return price
    }

    val orderRules: OrderRulesResponse? get() = getOrderEntryLiveData().orderRulesLiveData().value

    /**
     * Reads whichever control activeControl picks, so in crypto amount mode this is the amount;
     * 0.0 when empty.
     */
    fun getSizeValue(): Double {
        var size = 0.0
        val value = activeControl.getValue()?.getData() as Double?
        if (value != null) {
            size = CommonUtils2.valueOrDefault(value, 0.0)
        }
        return size
    }

    fun getSubscription(): ImpactOrderSubscription? = fragment.getSubscription()

    fun getOrderTicket(): OrderDataParcelable? = getOrderEntryLiveData().orderTicketLiveData().value

    // Runs once: falls back to the first allowed order type when the selected one is not offered
    fun checkOrderTypeInRange() {
        if (orderTypeRangeChecked) {
            return
        }
        // A null selection is not in the options list, so it also falls back.
        val orderType = selectedOrderType
        // availableOptions keeps only the two impact order types, so any other selected type is
        // replaced by the first impact type offered.
        if (!padCallbacks.availableOptions.contains(orderType)) {
            val first = padCallbacks.availableOptions.firstOrNull()
            if (first != null) {
                logger.log("postLoadingCompleteDataCheck::OrderType $orderType is out of range, setting first from range $first")
                orderTypeControl.setValue(OrderParamValueHolder(first))
            }
        }
        // The flag is set even when no option existed to fall back to, so the check is not
        // retried.
        orderTypeRangeChecked = true
    }

    fun checkCryptoRule() {
        // Non-crypto records and a null rule leave amount mode and control type untouched.
        if (isCryptoMode()) {
            val rule = paramsCallbacks.getCryptoDisplayRule()
            if (rule != null) {
                orderEntryDataHolder.setAmountMode(rule.isAmountMode)
                val controlType = orderEntryDataHolder.controlTypeLiveData().value
                // Example: control type AMOUNT with a rule whose amount state disables amount
                // resets the control type to QUANTITY, which fires the control type observers
                // registered in init.
                if (controlType == BaseOrderEntryDataHolder.ControlType.AMOUNT
                    && CryptoDisplayRule.isAmountDisabled(rule.amountState)
                ) {
                    val resetType = BaseOrderEntryDataHolder.ControlType.QUANTITY
                    orderEntryDataHolder.setControlType(resetType)
                    logger.log("Order Type changed, crypto-rule $rule conflicts with $controlType, reset to $resetType")
                }
            }
        }
    }

    // Writes the focused editor's value into a copy of the order ticket
    fun saveEditorChanges() {
        if (!autoFillEnabled) {
            return
        }
        // With no ticket yet, a starting ticket is built from the current rules, the intent's
        // preset quantity, side, position-close flag and preset order type, plus the selected
        // account.
        var parcelable = getOrderTicket()
        if (parcelable == null) {
            val orderData = OrderData.PresetOrderData(
                orderRules,
                intentData.getPresetQuantity(),
                intentData.getSide(),
                intentData.isPositionClose(),
                selectedAccount,
                null,
                intentData.getPresetOrderType(),
                false
            )
            parcelable = OrderDataParcelable.create(orderData)
        }
        val ticket = OrderDataParcelable.copyOf(parcelable)
        var result: Any? = null
        // The fragment's editor type picks which fields are written; any other editor type saves
        // nothing.
        when (fragment.getEditorType()) {
            Oe2EditorType.QUANTITY -> {
                // The quantity editor writes the whole order setup: account, security type, side,
                // order type key, quantity, cash amount when an amount control exists, amount mode
                // and TIF.
                ticket.setAccount((accountControl.getValue()?.getData() as Account?)?.getAccountId())
                ticket.setSecType(SecurityType.toCode(getRecord().secTypeObj()))
                ticket.setSide(getTradeAction().code().toString())
                ticket.setOrderType((orderTypeControl.getValue()?.getData() as OrderTypeSpec?)?.token()?.key())
                ticket.setQuantity(quantityControl.valueAsString())
                val amount = amountControl
                if (amount != null) {
                    ticket.setCashAmount(amount.valueAsString())
                }
                ticket.setUseAmount(orderEntryDataHolder.isAmountMode())
                // result comes only from setTif, so without a TIF code the ticket is not
                // published; getValue()!! requires the TIF control to hold a value.
                val tifCode = (tifControl.getValue()!!.value as OrderDestination?)?.getTimeInForce()?.code()
                if (tifCode != null) {
                    result = ticket.setTif(tifCode)
                }
            }
            Oe2EditorType.LIMIT_PRICE -> {
                result = ticket.setLimitPrice(limitPriceControl?.valueAsString())
            }
            Oe2EditorType.TIF -> {
                val tifCode = (tifControl.getValue()!!.value as OrderDestination?)?.getTimeInForce()?.code()
                ticket.setTif(tifCode)
                // The TIF editor also writes the outside-RTH flag as the string true or false from
                // marketHours; result comes from that setter.
                result = ticket.setOutsideRth(if (marketHours == MarketHours.EXTENDED) "true" else "false")
            }
            else -> return
        }
        // The new ticket is published to the live data only when the chosen branch produced a
        // non-null result.
        if (result != null) {
            getOrderEntryLiveData().setOrderTicket(ticket)
        }
    }

    /** A value picked for the ticket (DoubleValueReceiver) is its quantity. */
    fun setValue(value: Double) = setQuantity(value)

    /** The view goes away: the controls close their dialogs. */
    fun release() {
        for (control in controls) {
            control?.onDestroy()
        }
    }

    fun setQuantity(quantity: Double?) {
        // Invalid quantities return before any mode change.
        if (CommonUtils2.isInvalid(quantity)) {
            return
        }
        // The mode is switched first so the value lands as a quantity: crypto selects the QUANTITY
        // control type, other records turn amount mode off, and either change notifies the
        // observers registered in init.
        if (isCryptoMode()) {
            orderEntryDataHolder.setControlType(BaseOrderEntryDataHolder.ControlType.QUANTITY)
        } else {
            orderEntryDataHolder.setAmountMode(false)
        }
        quantityControl.setQtyValue(OrderParamValueHolder(quantity))
    }

    // --- Callback interfaces ---

    inner class ImpactPadCallbacks : Oe2EditorViewPagerController.EditorHost {
        override val isEditable: Boolean get() = true

        /**
         * Reads the input state of whichever size control activeControl selects.
         */
        fun getSizeInputState(): InputState? = activeControl.getViewHolder()?.getInputState()

        fun getPriceInputState(): InputState? = limitPriceControl?.getViewHolder()?.getInputState()

        fun getContractDescription(): String? = OrderPreviewUtil.describeRecord(getRecord())

        fun createWheelAdapterLogicHolder(): WheelAdapterLogicHolder =
            quantityControl.createWheelAdapterLogicHolder()

        fun isCashQuantitySupported(): Boolean = quantityControl.isCashQuantitySupported()

        fun onPreviewPressed() {
            logger.log("onPreviewPressed")
        }

        override val inputHandler: TradeAction? get() = this@ImpactFocusedOrderController.getTradeAction()

        override fun onEditorSelected(editorType: Oe2EditorType) {
            logger.log("onEditorTypeChanged $editorType")
        }

        /**
         * TIF choices offered to the editor are the control's allowed values minus those tifFilter
         * excludes.
         */
        override val editorTypes: List<OrderDestination> get() =
            tifControl.allowedValues().filter { tifFilter.test(it) }

        /**
         * The cast fails when the limit price control has no input view.
         */
        override val limitPriceInput: EditText get() =
            limitPriceControl?.getViewHolder()?.getInputView() as EditText

        /**
         * Falls back to the shared default rules until rules are loaded.
         */
        override val orderRules: OrderRulesResponse get() =
            this@ImpactFocusedOrderController.orderRules ?: templateRules

        /**
         * Size of the active control, 0.0 when empty.
         */
        override val quantity: Double get() = this@ImpactFocusedOrderController.getSizeValue()

        override val orderBuilder: SecurityType? get() = this@ImpactFocusedOrderController.getRecord().secTypeObj()

        override val accountRecord: Record? get() = this@ImpactFocusedOrderController.getRecord()

        override val symbol: String get() = StringUtils.notNull(getSubscription()?.getOrderRules()?.position)

        override val order: OrderTypeSpec? get() = selectedOrderType

        fun getHintText(): String? = null

        override val preset: OrderDestination? get() = this@ImpactFocusedOrderController.getSelectedTif()

        fun isFocusedMode(): Boolean = true

        fun getAuxPriceEditText(): EditText? = null

        override val marketHours: MarketHours get() = this@ImpactFocusedOrderController.marketHours

        override val totalInput: EditText get() =
            activeControl.getViewHolder()?.getInputView() as EditText

        /**
         * Example: a max order size of 500 is stringified, parsed to 500.0 and returned; a missing
         * or unparseable size gives Double.MAX_VALUE, meaning no cap.
         */
        fun getMaxQuantity(): Double {
            val maxQuantity = orderRules.maxOrderSize?.toString()
            if (maxQuantity != null) {
                val value = NumberUtils.parseDoubleOrNull(maxQuantity)
                if (value != null) {
                    return value
                }
            }
            return Double.MAX_VALUE
        }

        override fun setOrder(order: OrderTypeSpec) {}

        override val marketHoursOptions: List<MarketHours> get() =
            MarketHours.entries.toList().filter { dataProvider.test(it) }

        /**
         * Holds only the fragment's editor type, or is empty when that is null; enabledEditors and
         * visibleEditors return the same list.
         */
        override val availableEditors: List<Oe2EditorType> get() {
            val list = ArrayList<Oe2EditorType>()
            val editorType = fragment.getEditorType()
            if (editorType != null) {
                list.add(editorType)
            }
            return list
        }

        /**
         * checkOrderTypeInRange chooses its fallback from this filtered list.
         */
        override val availableOptions: List<OrderTypeSpec> get() =
            orderTypeControl.allowedValues().filter { orderTypeFilter.test(it.token()) }

        /**
         * Double.MAX_VALUE when no limit price is set; currentPrice and editorComponent use this
         * value.
         */
        fun getLimitPrice(): Double {
            val limitPrice = limitPriceControl?.getValue()?.getData() as FractionalPrice?
            if (limitPrice != null) {
                return limitPrice.getDoubleValue()
            }
            return Double.MAX_VALUE
        }

        /**
         * Maps to the view model's amount mode in both directions.
         */
        override var isValid: Boolean
            get() = orderEntryDataHolder.isAmountMode()
            set(value) = orderEntryDataHolder.setAmountMode(value)

        /**
         * Selects the TIF in its control; the choice is saved by a later saveEditorChanges.
         */
        override fun setPreset(selectedTifType: OrderDestination) {
            tifControl.selectValue(OrderParamValueHolder(selectedTifType))
            logger.log("onTifModified $selectedTifType")
        }

        fun getAveragePrice(): String? = getSubscription()?.getOrderRules()?.averagePrice

        fun isQuantityValid(): Boolean = this@ImpactFocusedOrderController.isQuantityValid()

        fun isAdvancedMode(): Boolean = false

        /**
         * The cast fails outside crypto mode, where amountControl is null.
         */
        override val percentInput: EditText get() =
            amountControl?.getViewHolder()?.getInputView() as EditText

        fun onQuantityModeChanged(z: Boolean) {
            logger.log("onQuantityModeChanged")
        }

        /**
         * Stored only; it reaches the ticket when the TIF editor is next saved.
         */
        override fun setMarketHours(selectedMarketHours: MarketHours) {
            this@ImpactFocusedOrderController.marketHours = selectedMarketHours
            logger.log("onTifModified $selectedMarketHours")
        }

        override fun resetForm() {
            logger.log("onDonePressed")
        }

        override val accountId: String get() = StringUtils.notNull(selectedAccount?.accountId())

        override val enabledEditors: List<Oe2EditorType> get() = availableEditors

        override val visibleEditors: List<Oe2EditorType> get() = availableEditors

        override val isMarketOpen: Boolean get() = marketHoursOptions.isNotEmpty()

        override val isAutoAdjusted: Boolean get() = autoFillEnabled

        override val currentPrice: Double get() = getLimitPrice()

        /**
         * 0.0 when there is no amount control or it is empty.
         */
        override val amount: Double get() = amountControl?.getValue()?.getData() as Double? ?: 0.0

        override val primaryEditor: OrderTextWatcher get() = activeControl.getBinding().getTextWatcher()

        /**
         * Relies on limitPriceControl being non-null, which holds after init.
         */
        override val secondaryEditor: OrderTextWatcher get() = limitPriceControl!!.getBinding().getTextWatcher()

        override val stopPriceInput: EditText get() = getAuxPriceEditText()!!

        override val exchange: String get() = StringUtils.notNull(this@ImpactFocusedOrderController.getRecord().exchange())

        override val isPreview: Boolean get() = intentData.isPreview()

        override val currencyCode: String get() = StringUtils.notNull(this@ImpactFocusedOrderController.getRecord().currency())

        /**
         * True when the quantity control reports cash quantity as unsupported.
         */
        override val isSimulated: Boolean get() = !isCashQuantitySupported()

        /**
         * Combines the pad's current price (Double.MAX_VALUE without a limit price) with the
         * rules' minimum increment, which becomes 0.0 when unparseable.
         */
        override val editorComponent: PriceIncrementRule
            get() = PriceIncrementRule(currentPrice, NumberUtils.parseDoubleOrNull(orderRules.getMinimumIncrement()) ?: 0.0)

        override fun refreshEditors() = refreshControls()

        override fun setPreviewEnabled(enabled: Boolean) {
            logger.log("setPreviewEnabled $enabled")
        }
    }

    /**
     * Passed to every field control at construction; answers their questions from the controller's
     * state and intent data, with fixed answers for unused features such as combo, bracket and
     * modify.
     */
    inner class ImpactParamsCallbacks : OrderParamActionCallbacks {
        /**
         * Requires a selected order type; the !! throws otherwise.
         */
        override fun getOrderTypeToken(): OrderTypeToken = selectedOrderType?.token()!!

        /**
         * The intent must carry a target record.
         */
        override fun getTargetRecord(): Record = intentData.getTargetRecord()!!

        override fun isComboOrder(): Boolean = false

        override fun isOutsideRth(): Boolean = marketHours == MarketHours.EXTENDED

        override fun onEditorRequested(editorType: Oe2EditorType) {
            orderEditor.notifyEditorChanged(editorType, "SPINNER_SELECTION_CHANGED")
        }

        override fun isSimplifiedUi(): Boolean = true

        override fun onContentChanged() {}

        /**
         * Null unless the record is crypto and an order type is selected; the rule is looked up
         * from the type's token and the intent's side.
         */
        override fun getCryptoDisplayRule(): CryptoDisplayRule? {
            val orderType = getOrderType()
            if (SecurityType.isCrypto(getSecType()) && orderType != null) {
                return CryptoDisplayRule.forOrder(orderType.token(), getSide())
            }
            return null
        }

        override fun isStrategyOrder(): Boolean = false

        override fun isAttachedOrder(): Boolean = false

        override fun createOrder(s: String?): OrderItem? = this@ImpactFocusedOrderController.createOrder(s)

        /**
         * True only for position-close orders on records that support the pad.
         */
        override fun isPadForClose(): Boolean = isOrderPadEnabled() && intentData.isPositionClose()

        override fun applyAmountMode(z: Boolean) {
            orderEntryDataHolder.setAmountMode(z)
        }

        override fun isBracketOrder(): Boolean = false

        override fun isContractTradable(): Boolean = OrderUtils.isTradableRecord(getRecord())

        override fun getSecType(): SecurityType = this@ImpactFocusedOrderController.getSecType()

        override fun getRecord(): Record = this@ImpactFocusedOrderController.getRecord()

        /**
         * True only while amount mode is off and OrderUtils allows cash quantity for the current
         * type, rules, account and security type.
         */
        override fun canUseAmountMode(): Boolean =
            OrderUtils.isCashQuantityModeAllowed(getOrderType(), getOrderRules(), getAccount(), getSecType(), false, false) &&
                !orderEntryDataHolder.isAmountMode()

        override fun getSide(): Char = intentData.getSide()

        /**
         * After the mode changes, the size increments are refreshed.
         */
        override fun onAmountModeToggled(z: Boolean) {
            orderEntryDataHolder.setAmountMode(z)
            refreshControls()
        }

        /**
         * The keypad is shown even when no editor type is given.
         */
        override fun onEditorSelected(type: Oe2EditorType?) {
            if (type != null) {
                orderEditor.notifyEditorChanged(type, "SPINNER_SELECTION_CHANGED")
            }
            keypadContainer?.visibility = View.VISIBLE
        }

        /**
         * The !! requires the account control to hold a value.
         */
        override fun getAccount(): Account? = accountControl.getValue()!!.getData() as Account?

        override fun onLayoutChanged() {}

        override fun isEditable(): Boolean = true

        override fun getOrderType(): OrderTypeSpec? = selectedOrderType

        /**
         * Recalculates the sync with false, where the data and control type paths pass true.
         */
        override fun onValueSyncReset() {
            controlsValueSync?.recalculateFromControl(false)
        }

        override fun getDataHolder(): OrderEntryViewModel = orderEntryDataHolder

        override fun getOrderRules(): OrderRulesResponse? = this@ImpactFocusedOrderController.orderRules

        override fun isAdvanced(): Boolean = intentData.isAdvanced()

        override fun isPositionClose(): Boolean = intentData.isPositionClose()

        /**
         * False when there is no subscription or it reports no value.
         */
        override fun isConfirmEnabled(): Boolean {
            val subscription = fragment.getSubscription()
            return CommonUtils2.booleanOrDefault(subscription?.needsConfirmation(), false)
        }

        override fun isAmountMode(): Boolean = orderEntryDataHolder.isAmountMode()

        /**
         * Prices an order built for the target record; the !! requires the calculator to return a
         * price.
         */
        override fun getReferencePrice(): Double {
            val record = intentData.getTargetRecord()
            return OrderPriceCalculator.getPriceForOrder(record, createOrderFor(record), getOrderRules())!!
        }

        override fun isModify(): Boolean = false

        /**
         * The cast requires the subscription's order to be RulesOrderData.
         */
        override fun getStatusOrderData(): OrderData.RulesOrderData =
            getSubscription()?.getOrder() as OrderData.RulesOrderData

        override fun isOrderLocked(): Boolean = false

        override fun isOrderFilled(): Boolean = false

        override fun onFocusChanged(z: Boolean, type: Oe2EditorType?) {}

        override fun isQuantityVisible(): Boolean = true

        override fun getOrderReference(): String? = intentData.getOrderReference()

        // OrderEntryHost: the field controls' questions, answered from the controller's state

        override fun getContainerView(): ViewGroup? = view as? ViewGroup

        override fun getActivity(): Activity? = fragment.activity

        /**
         * Applies the account to its control without selecting it through the spinner.
         */
        override fun updateAccount(account: Account?) {
            accountControl.applyValue(OrderParamValueHolder(account))
        }

        override fun isCashOrder(): Boolean = isAmountMode()

        override fun isExpanded(): Boolean = isAdvanced()

        /**
         * Showing the keyboard is the same as selecting the editor, which makes the keypad
         * visible.
         */
        override fun showKeyboard(field: Oe2EditorType?) = onEditorSelected(field)

        /**
         * The keypad's visibility stands in for whether an editor needs focus.
         */
        override fun hasEditorRequiringFocus(): Boolean = keypadContainer?.visibility == View.VISIBLE

        override fun hideKeyboardIfFocused() = hideKeyboard(false)

        /**
         * The animate flag is ignored; the keypad is hidden at once.
         */
        override fun hideKeyboard(animate: Boolean) {
            keypadContainer?.visibility = View.GONE
        }

        /**
         * The scroll flag is passed through as animate, which hideKeyboard ignores.
         */
        override fun hideKeyboardFor(scroll: Boolean, field: Oe2EditorType?) = hideKeyboard(scroll)

        override fun setActiveEditor(param: Oe2EditorType?) {
            if (param != null) onEditorRequested(param)
        }

        override fun isPreviewMode(): Boolean = false

        override fun isClosingOrder(): Boolean = isPositionClose()

        override fun getSelectedOption(param: String?): OrderItem? = createOrder(param)

        override fun isOutsideRthAllowed(): Boolean = selectedOrderType?.isOutsideRthAllowed() == true

        /**
         * EXTENDED only when both the requested default and the selected order type allow it;
         * otherwise REGULAR.
         */
        override fun setTifDefOutsideRth(isTifDefOutsideRth: Boolean) {
            marketHours = if (isTifDefOutsideRth && isOutsideRthAllowed()) MarketHours.EXTENDED else MarketHours.REGULAR
        }

        /**
         * The field argument is ignored; only the extended-hours flag is applied.
         */
        override fun updateState(extendedHours: Boolean, field: Oe2EditorType?) = setTifDefOutsideRth(extendedHours)

        override fun isOptionContract(): Boolean = SecurityType.isOption(getSecType())

        override fun isActive(): Boolean = fragment.isAdded

        override fun isVisible(): Boolean = fragment.isVisible

        override fun getSecurityType(): SecurityType = getSecType()

        override fun getBaseRecord(): Record = getRecord()

        override fun getOrderContext(): Record = getRecord()

        override fun getContract(): Position? = null

        /**
         * Any existing ticket counts as dirty, even one that matches the controls.
         */
        override fun isDirty(): Boolean = getOrderTicket() != null

        override fun refresh() = this@ImpactFocusedOrderController.refreshControls()

        override fun refreshControls() = this@ImpactFocusedOrderController.refreshControls()

        /**
         * Runs the controller's full update loop and fragment cleanup.
         */
        override fun refreshOrder() = notifyControlsChanged()

        override fun updateLayout() = onLayoutChanged()

        /**
         * isModify is fixed false, so these three report a new, unmodified, non-working order.
         */
        override fun isNewOrder(): Boolean = !isModify()

        override fun isModification(): Boolean = isModify()

        override fun isWorkingOrder(): Boolean = isModify()

        override fun getOrderTypeSpec(): OrderTypeSpec? = selectedOrderType

        override fun getOrderTypeItem(): OrderTypeSpec? = selectedOrderType

        override fun getViewModel(): OrderEntryViewModel = orderEntryDataHolder

        override fun controlModel(): OrderEntryViewModel = orderEntryDataHolder

        override fun setAmountMode(amountMode: Boolean) = applyAmountMode(amountMode)

        override fun isPriceEditable(): Boolean = isEditable()

        override fun isQuantityEditable(): Boolean = isEditable()

        override fun isReadOnly(): Boolean = !isEditable()

        override fun isReadOnlyForm(): Boolean = !isEditable()

        override fun isLocked(): Boolean = isOrderLocked()

        override fun isUnlocked(): Boolean = !isOrderLocked()

        override fun isTransmitted(): Boolean = isOrderFilled()

        override fun getLastPrice(): Double? = NumberUtils.parseDoubleOrNull(getRecord().lastPrice())

        override fun getRulesOrderData(): OrderData.RulesOrderData = getStatusOrderData()

        override fun isWhatIf(): Boolean = isPreviewMode()

        /**
         * Preview and submit readiness both rest on the quantity control's validity alone.
         */
        override fun isPreviewable(): Boolean = isQuantityValid()

        override fun isReadyToSubmit(): Boolean = isQuantityValid()

        /**
         * Treated as pending until order rules are loaded.
         */
        override fun isMinTickRequestPending(): Boolean = getOrderRules() == null

        override fun getDescription(): String? = padCallbacks.getContractDescription()

        override fun getAccountModel(): Account? = getAccount()

        override fun isAccountRequired(): Boolean = true

        override fun isAccountFixed(): Boolean = false

        override fun getAccountLabel(): String? = getAccount()?.getAccountId()

        override fun shouldSelectDefault(): Boolean = getAccount() == null

        /**
         * The visible flag enables or disables that editor in the pager; a null field does
         * nothing.
         */
        override fun setFieldState(visible: Boolean, field: Oe2EditorType?) {
            if (field != null) orderEditor.setEditorEnabled(visible, field)
        }

        override fun submitOrder() = fragment.onSubmit()

        /**
         * Submitting an editor saves its values into the order ticket.
         */
        override fun onEditorSubmit(field: Oe2EditorType?) = saveEditorChanges()

        override fun isSimpleMode(): Boolean = isSimplifiedUi()

        /**
         * Only the LIMIT token requires or allows a price.
         */
        override fun requiresPrice(): Boolean = selectedOrderType?.token() == OrderTypeToken.LIMIT

        override fun isPriceAllowed(): Boolean = requiresPrice()

        /**
         * Null when the record's multiplier is not a number.
         */
        override fun getSizeMultiplier(): Double? = NumberUtils.parseDoubleOrNull(getRecord().getMultiplier())

        override fun supportsDecimals(): Boolean = selectedOrderType?.hasFractionalQuantity() == true

        override fun getRules(): OrderRulesResponse? = getOrderRules()

        /**
         * The side argument is ignored; the order is built for the main record.
         */
        override fun getPriceType(side: Char): OrderItem? = createOrderFor(getRecord())

        override fun getStrategy(): Char = getSide()
    }

    /**
     * Price editor context handed to the pad limit price control; quantities come from the size
     * controls and order data.
     */
    inner class ImpactPriceCallbacks : PriceEditorContext {
        override fun parseQuantity(s: String?): Double {
            // Empty or null text is read as Double.MAX_VALUE; other text is parsed by the quantity
            // control and its data must be non-null.
            return if (!s.isNullOrEmpty()) {
                (quantityControl.parseValue(s).getData()!! as Number).toDouble()
            } else {
                Double.MAX_VALUE
            }
        }

        override fun getPositionData(): PositionDataHolder? = getSubscription()?.getOrderRules()

        override fun getOrderQuantity(): Double? {
            // Starts from the active size, 0.0 when empty; with order data present, adjustAmount
            // may replace it, and a null result keeps the raw size.
            var quantity = activeControl.getValue()?.getData() as Double? ?: 0.0
            val orderData = getOrderEntryLiveData().orderDataLiveData().value
            if (orderData != null) {
                val converted = orderData.adjustAmount(quantity)
                if (converted != null) {
                    quantity = converted
                }
            }
            return quantity
        }

        override fun getRecord(): Record = this@ImpactFocusedOrderController.getRecord()

        override fun getSide(): Char = intentData.getSide()

        override fun getContentView(): View = view

        /**
         * Searches the controller's whole view, not only the container.
         */
        override fun findViewById(id: Int): View? = view.findViewById<View>(id)

        override fun getOrderType(): OrderTypeSpec? = selectedOrderType

        override fun isPositionClose(): Boolean = intentData.isPositionClose()

        override fun getUnderlyingRecord(): Record? = intentData.getUnderlyingRecord()
    }

    companion object {
        /**
         * Shared default rules used by the pad callbacks until real rules load.
         */
        val templateRules: OrderRulesResponse = OrderRulesResponse.createDefault()

        /**
         * Drops destinations whose time in force TimeInForce.isExcluded reports as excluded,
         * including a null destination's null TIF if that is excluded.
         */
        val tifFilter: Predicate<OrderDestination?> = Predicate { tif ->
            !TimeInForce.isExcluded(tif?.getTimeInForce())
        }

        /**
         * Only the two impact tokens pass; for example a LIMIT type is left out of
         * availableOptions.
         */
        val orderTypeFilter: Predicate<OrderTypeToken?> = Predicate { token ->
            token == OrderTypeToken.IMPACT_PRIMARY || token == OrderTypeToken.IMPACT_SECONDARY
        }
    }
}
