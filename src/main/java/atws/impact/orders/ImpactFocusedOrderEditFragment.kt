/*
 * Drives one step of the focused order ticket. It builds an order subscription from the intent
 * presets and attaches an editor controller when the step has an editor type. Around that it wires
 * the title, account chooser, disclosures, estimate panel and keypad views. Subclasses supply the
 * layout, the editor type and the continue rule, and onContinueClicked walks the shares, price,
 * time in force and preview destinations, skipping price for market orders. intentData is assigned
 * in onViewReady and must exist before the subscription or most OrderEntryCallbacks answers are
 * used. Listeners made in onViewReady are released together in cleanupListeners.
 */
package atws.impact.orders

import account.Account
import account.AccountAnnotateData
import atws.shared.activity.orders.OrderFlags
import atws.shared.activity.orders.OrderParams
import orders.OrderData

import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment

import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragment
import atws.activity.base.SharedBaseFragment
import atws.activity.contractdetails.quoteinfopermission.QuoteInfoPermissionView
import atws.app.R
import atws.impact.options.details.ImpactOptionDetailBottomSheetFragment
import atws.shared.account.ExpandableAllocationDisplayMode
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import atws.shared.account.oe2.Oe2AccountSection
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.orders.BuyingPowerDisplay
import atws.shared.activity.orders.OrderDataParcelable
import atws.shared.activity.orders.OrderEntryCallbacks
import atws.shared.activity.orders.OrderParamType
import atws.shared.activity.orders.OrderUtils
import atws.shared.activity.orders.OrderValueKey
import atws.shared.activity.orders.oe2.Oe2EditorType
import atws.shared.app.DefaultAccountManager
import atws.shared.crypto.ContractClarificationUILogic
import atws.shared.orders.preview.OrderPreviewUtil
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.AlertDialogFragment
import atws.shared.ui.GfisAdLayout
import atws.shared.ui.component.LinkTextView
import atws.shared.util.BaseUIUtil
import atws.shared.util.RecordUiUtils
import atws.shared.util.LinksUtils2
import atws.shared.web.DownloadManagerMediator

import app.contracts.SecurityType

import control.AppType
import control.Control
import control.Record
import control.TradeAction

import crypto.ContractClarificationOrigin

import app.impact.EstimateAmountPanel
import impactorder.ImpactEventHelper
import app.impact.ImpactOrderSubscription
import app.impact.OrderFactory
import app.impact.PositionSideViews
import app.impact.TitlePanelInsetHelper

import localization.Localizer

import control.RecordListener


import app.orders.ui.EditorTypeParcel
import app.orders.ui.OrderEntryPresets

import orders.OrderItem
import orders.OrderRulesResponse
import orders.OrderRulesType
import orders.OrderTypeSpec
import orders.OrderTypeToken
import orders.PositionDataHolder
import orders.TimeInForce
import orders.OrderDestination

import utils.OptionalValue
import utils.PrivacyModeSnackbar

/**
 * Concrete steps implement getLayoutId, canContinue and showNextStep and may override
 * getEditorType. With the default null editor type no controller is created, and every
 * controller-backed answer returns null.
 */
abstract class ImpactFocusedOrderEditFragment : BaseFragment<ImpactOrderSubscription>(), OrderEntryCallbacks {

    /**
     * Parsed from the fragment arguments, or from the copy saved under ARGUMENTS_KEY, in
     * onViewReady. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var intentData: OrderEntryPresets
    internal var accountBottomSheet: Oe2AccountSection? = null
    lateinit var accountDataLogic: AccountRelatedDataUpdateLogic
    private lateinit var positionLogic: PositionSideViews
    private lateinit var titleViewModel: TitleViewModel
    private var quoteInfoPermission: QuoteInfoPermissionView? = null
    private var forecastDisclosureView: TextView? = null
    private var gfisAdLayout: GfisAdLayout? = null
    private var clarificationLogic: ContractClarificationUILogic? = null
    internal var profileLogic: EstimateAmountPanel? = null
    var keypadContainer: View? = null
        private set
    private var scrollView: NestedScrollView? = null
    private var closeKeyboardButton: View? = null
    /**
     * Set once the keypad has been hidden automatically and never cleared in this class, so the
     * automatic hide happens at most once per fragment instance.
     */
    private var keypadAutoHidden: Boolean = false
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Null when getEditorType returns null. Every use goes through a safe call, so steps without
     * an editor skip controller work instead of failing.
     */
    var orderLogic: ImpactFocusedOrderController? = null
        private set
    /** The editor controller under the name the step fragments read it. */
    val orderController: ImpactFocusedOrderController?
        get() = orderLogic
    val helper: ImpactEventHelper = ImpactEventHelper(this)
    /**
     * Handed to the account sheet. It writes each selection back into orderLogic and the
     * subscription.
     */
    private val accountCallback: AccountCallback = AccountCallback(this)
    private var titlePanelLogic: TitlePanelInsetHelper? = null
    /**
     * The button dismisses the dialog and opens the complex ticket with useOverride false, so the
     * stored focused-ticket setting for this contract is left unchanged.
     */
    val unsupportedPresetListener = object : AlertDialogFragment.AlertDialogListener {
        override fun onDialogDismissed(dialogId: Int, dialog: DialogInterface?) {}

        override fun onDialogCancelled(dialogId: Int, dialog: DialogInterface?) {}

        override fun onDialogButtonClicked(dialogId: Int, dialog: DialogInterface?, which: Int) {
            (childFragmentManager.findFragmentByTag(UNSUPPORTED_ORDER_DIALOG_TAG) as? AlertDialogFragment)?.dismissAllowingStateLoss()
            openComplexView(false)
        }
    }
    var validationErrorView: TextView? = null
    var currencyCodeView: TextView? = null
        private set
    /**
     * The currency code view's own text color, captured in onViewReady so updateCurrencyColor can
     * restore it after an error. It is 0 until then.
     */
    private var currencyCodeColor: Int = 0

    /**
     * Reached through getOrCreateSubscription, which onViewReady calls only after intentData is
     * assigned. Every constructor argument except the last comes from the intent presets or from
     * accessors that read them.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): ImpactOrderSubscription {
        val sub = ImpactOrderSubscription(
            this,
            getOrderRecord(),
            getSideCode(),
            isPreview(),
            intentData.getContractKey(),
            intentData.getOrderParams(),
            intentData.getOrderPreset(),
            OrderPreviewUtil.getOrderOrigin(intentData),
            hasMessage(),
            getOrderDataSource(),
            null
        )
        // A preset size of 0.0 counts as "not set" and is never forwarded to the subscription.
        if (intentData.getPresetSize() != 0.0) {
            sub.setPresetSize(intentData.getPresetSize())
        }
        // isDefault is false in this class, so loading an existing order by id only happens in a
        // subclass that overrides it.
        if (isDefault()) {
            sub.loadOrder(intentData.getOrderId(), false)
        }
        return sub
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        // Fragment arguments take priority. Without them, the bundle stored under ARGUMENTS_KEY by
        // onSaveInstanceStateGuarded is used, and failing that an empty bundle.
        var args = arguments
        if (args == null) {
            args = savedInstanceState?.getBundle(ARGUMENTS_KEY)
                ?: Bundle()
        }
        intentData = OrderEntryPresets(args)

        // Must follow the intentData assignment, because createSubscription reads it.
        val sub = getOrCreateSubscription()

        // Initialize title
        val titleView = view.findViewById<View>(R.id.titlePanel)!!
        titlePanelLogic = TitlePanelInsetHelper(titleView)
        val context = getTitleContext()
        titleViewModel = TitleViewModel(titleView, context)
        titleViewModel.bindBackNavigation(activity)
        titleViewModel.setToggleClickListener { openComplexViewFromUi() }
        updateTitle()
        // The quote info view needs a non-null record from intentData. When a subclass turns quote
        // info off, the title hides that area instead.
        if (shouldShowQuoteInfo()) {
            quoteInfoPermission = QuoteInfoPermissionView(
                titleView,
                getRecord()!!,
                isAdvanced(),
                true
            )
        } else {
            titleViewModel.hideQuoteInfo()
        }

        // Attach the editor logic if the subclass provides an editor type
        orderLogic = getEditorType()?.let { type ->
            val parcel = EditorTypeParcel(type)
            // The controller is restored from savedInstanceState immediately, so
            // setupAccountSelector below can already read its account and order rules.
            ImpactFocusedOrderController(this, view, parcel, intentData).also {
                it.restoreState(savedInstanceState)
            }
        }
        val displayType = AccountRelatedDataUpdateLogic.DisplayType.Both
        accountDataLogic = AccountRelatedDataUpdateLogic(view, this, displayType)

        positionLogic = PositionSideViews(view)

        view.findViewById<View>(R.id.continue_btn)?.setOnClickListener { onContinueClicked() }
        view.findViewById<View>(R.id.impact_oe_complex)?.setOnClickListener { openComplexView() }

        // Set up account chooser for order placement
        view.findViewById<View>(R.id.account_label_container)?.let(::setupAccountSelector)

        // The event helper is enabled here and again on every resume, where it is also reset.
        helper.enabled = true

        forecastDisclosureView = view.findViewById(R.id.forecast_trader_disclosure)
        forecastDisclosureView?.let {
            RecordUiUtils.bindDisclosuresLink(it)
        }

        gfisAdLayout = view.findViewById(R.id.gfis_ad_layout)
        showHsbcDisclaimer(sub.getDisclaimer())

        // The order is initialized here only while the subclass keeps the disclaimer on.
        // openComplexView initializes it again before leaving.
        if (shouldShowDisclaimer()) {
            sub.initOrder()
        }

        BaseUIUtil.bindDisclaimerLink(view.findViewById<TextView>(R.id.disclaimer_link), null)

        setupClarificationLogicIfNeeded(view)
        setupCryptoInfoView(view)
        profileLogic = EstimateAmountPanel(view)
        setupUnsupportedOrderDialogListener()

        // isDefault is negated for the second argument, so in this class it is always true unless
        // a subclass overrides isDefault.
        getOrCreateSubscription().getOrderTemplate().let { listener ->
            listener.onPriceChanged(getSecType(), !isDefault(), intentData.isPreview())
            listener.onStart()
            listener.onTextChanged("focused_order_ticket")
        }

        // The privacy mode snackbar is only shown when the layout has a coordinator view to host
        // it.
        requireActivity().let { hostActivity ->
            view.findViewById<CoordinatorLayout>(R.id.coordinator)
                ?.let { coordinator -> PrivacyModeSnackbar().showInActivityWithCallback(hostActivity, coordinator) }
        }
        validationErrorView = view.findViewById(R.id.validationErrorMessage)

        // The original color is read before any error coloring, so it is the value
        // updateCurrencyColor returns to.
        currencyCodeView = view.findViewById<TextView>(R.id.currency_code)?.also { tv ->
            currencyCodeColor = tv.currentTextColor
        }

        // The performance profile button appears only for options, the same condition
        // updatePreviewPanel uses to bind the estimate panel.
        view.findViewById<View>(R.id.performance_profile_button)?.apply {
            setOnClickListener { showOptionDetailSheet() }
            isVisible = SecurityType.isOption(getSecType())
        }

        keypadContainer = view.findViewById(R.id.keypadContainer)
        scrollView = view.findViewById(R.id.scroll)
        closeKeyboardButton = view.findViewById<View>(R.id.close_keyboard_button)?.apply {
            // Closing the keypad is enough to change the layout. That fires the layout listener,
            // which then hides this button.
            setOnClickListener { keypadContainer?.isVisible = false }
        }
        // Re-evaluates keypad and close-button visibility on every global layout pass.
        // cleanupListeners removes it.
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener { updateKeypadVisibility() }
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        // Sets the initial close-button state before the first layout callback arrives.
        updateCloseKeyboardVisibility()
    }

    /**
     * Does nothing when the layout has neither clarification view. The scope follows the editor
     * type: null maps to Preview, QUANTITY to OrderType, TIF to TimeInForce, and any other type to
     * Default.
     */
    private fun setupClarificationLogicIfNeeded(view: View) {
        val ids = listOf(R.id.impact_oe_clarification, R.id.clarification_button)
        if (ids.none { view.findViewById<View>(it) != null }) return
        val scope = when (getEditorType()) {
            null -> ContractClarificationUILogic.ClarificationScope.Preview
            Oe2EditorType.QUANTITY -> ContractClarificationUILogic.ClarificationScope.OrderType
            Oe2EditorType.TIF -> ContractClarificationUILogic.ClarificationScope.TimeInForce
            else -> ContractClarificationUILogic.ClarificationScope.Default
        }
        clarificationLogic = ContractClarificationUILogic(
            view,
            R.id.impact_oe_clarification,
            scope = scope
        )
    }

    /**
     * The link text is visible only for crypto contracts, and tapping it opens the FAQ entry
     * tagged crypto_buy_limit_info.
     */
    private fun setupCryptoInfoView(view: View) {
        view.findViewById<LinkTextView>(R.id.about_crypto_currency)?.apply {
            val linkText = Html.fromHtml(
                Localizer.get(R.string.ABOUT_CRYPTOCURRENCY_TIME_IN_FORCE),
                Html.FROM_HTML_MODE_LEGACY
            )
            text = linkText
            isVisible = SecurityType.isCrypto(getOrderRecord()?.secTypeObj())
            setPreClickAction({
                LinksUtils2.openFaqByTag("crypto_buy_limit_info", 0)
            }, true)
        }
    }

    /**
     * Primary allocations come from the controller's account. When a default account manager
     * exists and the controller has order rules, the account resolved for those rules becomes the
     * secondary allocation, and compact mode follows whether that resolution is primary.
     */
    fun setupAccountSelector(view: View) {
        val accountManager = DefaultAccountManager.getInstance()
        val argsBuilder = Oe2AccountBottomSheetDialogFragment.DialogData()
            .setPrimaryAllocations(OptionalValue.ofNullable(getAccount()))
            .setShowSummary(true)
            .setDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT)
            .setExpanded(true)

        if (accountManager.isPresent()) {
            val manager = accountManager.get()
            orderLogic?.orderRules?.let { rules ->
                val selection = manager.resolveAccount(OptionalValue.of(rules))
                argsBuilder.setSecondaryAllocations(OptionalValue.ofNullable(selection.getAccount()))
                argsBuilder.setCompact(selection.isPrimary())
            }
        }

        val activity = requireActivity()
        val labelView = view.findViewById<View>(R.id.account_label_container)
        accountBottomSheet = OrderAccountSheet(
            argsBuilder,
            this,
            activity,
            labelView,
            accountCallback
        )

        // In read-only account settings the read-only primary account text is shown as well and
        // formatted with the current account.
        if (Control.instance().getAccountSettings().isReadOnly()) {
            getView()?.findViewById<TextView>(R.id.accountTextPrimaryReadOnly)?.apply {
                visibility = View.VISIBLE
                Oe2AccountSection.applyFormatting(null, this, getAccount())
            }
        }
    }

    open fun shouldShowDisclaimer() = true

    open fun shouldShowQuoteInfo() = true

    open fun onExtraSetup() {}

    open fun onViewCleanupDone() {}

    open fun allowsDisclosure() = true

    /**
     * The forecast disclosure shows only when the subclass allows disclosures and the caller
     * passes true. handleRecordUpdate passes whether the record is a forecast contract.
     */
    open fun updateDisclaimerVisibility(allow: Boolean) {
        BaseUIUtil.setVisible(forecastDisclosureView, allowsDisclosure() && allow)
    }

    open fun setAdVisibility(visible: Boolean) {
        BaseUIUtil.setVisible(gfisAdLayout, visible)
    }

    override fun getFragment(): SharedBaseFragment<*> = this

    override fun getActivity4(): FragmentActivity? = activity

    override fun onResumeSetupDone() {
        titlePanelLogic?.applyTopInset()
    }

    /**
     * The host must be an ImpactOrderEditActivity or absent; the cast throws for any other
     * activity. If the activity's main fragment is another instance, the activity is asked to
     * refresh its order fragment.
     */
    override fun onResumeGuarded() {
        helper.enabled = true
        helper.reset()

        val activity = activity as ImpactOrderEditActivity?
        if (activity != null && activity.getCurrentMainFragment() !== this) {
            activity.refreshOrderFragment()
        }
    }

    override fun onStopGuarded() {
        helper.reset()
    }

    open fun openComplexViewFromUi() {
        openComplexView()
    }

    private fun setupUnsupportedOrderDialogListener() {
        (childFragmentManager.findFragmentByTag(UNSUPPORTED_ORDER_DIALOG_TAG) as? AlertDialogFragment)?.setListener(unsupportedPresetListener)
    }

    /**
     * Runs on the UI thread through onRecordChanged. The order template gets the record first,
     * then the helper is reset and the title, quote info and forecast disclosure are refreshed
     * from the same record.
     */
    open fun handleRecordUpdate(record: Record) {
        getOrCreateSubscription().getOrderTemplate().also { listener ->
            listener.updateRecord(record)
            listener.onRecord(record)
        }
        helper.reset()
        updateTitle()
        quoteInfoPermission?.refresh(record)
        updateDisclaimerVisibility(record.isForecastContract())
    }

    private fun updateTitle() {
        titleViewModel.update(
            getRecord(),
            getSideCode(),
            ImpactOrderEditFragment.getDisplayTitle(getOrderRecord(), intentData.getArgs()?.getQuoteItem()),
            false,
            isPreview(),
            false,
            null,
            getOrCreateSubscription().getOrderKey()
        )
    }

    /**
     * Asks for contract clarification and does nothing without clarification logic. getRecord must
     * be non-null, and a missing contract id returns early. The order type prefers the
     * controller's value over the order type key in the subscription's order entry data. Time in
     * force likewise prefers the controller's selected TIF, else it looks up the stored tif key.
     */
    override fun refresh() {
        val conId = getRecord()!!.contractId() ?: return
        val orderData = getSubscription()?.getOrderEntryData()?.getParcelableData()?.value
        clarificationLogic?.requestClarification(
            conId.conidEx(),
            ContractClarificationOrigin.ORDER,
            TradeAction.get(getSideCode()),
            getOrderType() ?: orderData?.let { OrderTypeSpec(it.orderTypeKey()) },
            getOrderRecord()!!.contractId(),
            orderLogic?.getSelectedTif()?.getTimeInForce() ?: TimeInForce.find(orderData?.tifKey(), false)
        )
    }

    open fun getTitleContext(): TitleViewModel.TitleContext {
        return TitleViewModel.TitleContext.FOCUSED
    }

    override fun getLimitRoundingLabel(): String? {
        return null
    }

    /**
     * The record listener belongs to helper, which is enabled in onViewReady and onResumeGuarded
     * and reset on stop and on each record update.
     */
    override fun getRecordListener(): RecordListener = helper.listener

    /**
     * A BaseActivity host supplies the key, so fragment and activity use the same subscription
     * key. Any other host falls back to the base fragment's key.
     */
    override fun createSubscriptionKey(): BaseSubscription.SubscriptionKey {
        val activity = activity
        if (activity is BaseActivity) {
            return activity.createSubscriptionKey()
        }
        return super.createSubscriptionKey()
    }

    /**
     * The passed value is not used. The estimate panel is rebound from the controller, and nothing
     * happens without one.
     */
    override fun setPrice(value: Double?) {
        orderLogic?.let(::updatePreviewPanel)
    }

    /**
     * The update is posted to the UI thread and dropped when the fragment has no activity.
     */
    override fun onRecordChanged(record: Record) {
        activity?.runOnUiThread {
            handleRecordUpdate(record)
        }
    }

    /**
     * The subscription is always marked as submitting. Only while the activity is alive and not
     * finishing is the submitted record reported to the order template and the activity finished.
     */
    override fun onSubmit() {
        getSubscription()?.setSubmitting(true)
        val activity = activity
        if (activity != null && !activity.isFinishing) {
            getSubscription()?.let { sub ->
                sub.getSubmittedRecord()?.let { record ->
                    sub.getOrderTemplate().onOrderSubmitted(record)
                }
            }
            activity.finish()
        }
    }

    override fun getAccount(): Account? = orderLogic?.getAccount()

    override fun getOrderType(): OrderTypeSpec? = orderLogic?.getOrderType()

    override fun isCashQuantityMode(): Boolean? = getOrCreateSubscription().getOrderKey()?.getBooleanValue()

    override fun getSymbol(): String? = intentData.getSymbol()

    override fun getSymbolForOrder(): String? = orderLogic?.activeControl?.valueAsString()

    override fun getSideCode(): Char = intentData.getSide()

    fun getSecType(): SecurityType = intentData.getContractRecord().secTypeObj()

    override fun isOrderActive(): Boolean = intentData.isOrderActive()
    override fun isPreview(): Boolean = intentData.isPreview()
    override fun isAdvanced(): Boolean = intentData.isAdvanced()
    override fun getPreviewText(): String? = getOrCreateSubscription().getOrderKey()?.getName()
    open fun getOrderDataSource(): OrderValueKey = intentData.getOrderValueKey()
    override fun isRulesLoaded(): Boolean = intentData.isRulesLoaded()
    override fun getTelemetryOrderType(): String? = intentData.getSource()
    override fun isDirty(): Boolean = intentData.isDirty()
    /**
     * A null message and an empty one both count as no message.
     */
    override fun hasMessage(): Boolean = !intentData.getMessage().isNullOrEmpty()
    override fun getContractKey(): String? = intentData.getContractRecord().key()
    override fun setDoubleValue(value: Double) {
        orderLogic?.setValue(value)
    }

    override fun isEditing(): Boolean = false
    override fun resetEditorState() {
        orderLogic?.activeControl?.clear()
    }

    override fun isAlgoOrder(): Boolean = false
    override fun isSubmitEnabled(): Boolean = intentData.getContractRecord().canTrade()
    override fun getOrderRecord(): Record? = intentData.getContractRecord()
    override fun getLastRecord(): Record? = intentData.getLastRecord()
    /**
     * Both activity and orderId must be non-null; the not-null assertions throw otherwise.
     */
    override fun showOrderDialog(activity: Activity?, orderId: Long?, plsIgnoreMsg: String?) {
        OrderFactory.showOrderSubmitted(activity!!, this, orderId!!, getSideCode(), getOrderRecord()?.conidExch())
        getLogger().debug("onOrderSubmitted $orderId")
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    override fun getSymbolText(): String? = intentData.getSymbolText()

    override fun getRecord(): Record? = intentData.getRecord()

    override fun inflateEstimateTotalProfitLossIfNeeded() {
        getLogger().info("inflateEstimateTotalProfitLossIfNeeded Not yet implemented")
    }

    override fun getOrderItem(type: OrderParamType?): OrderItem? = null

    val isCryptoRecord: Boolean
        get() = SecurityType.isCrypto(getOrderRecord()?.secTypeObj())

    fun isSupportedRecord(): Boolean = OrderUtils.isOrderEntrySupported(getOrderRecord())

    override fun setPreset(positionHolder: PositionDataHolder) {
        positionLogic.bind(positionHolder)
    }

    /**
     * Returns null if price rules, the contract's conidExch or the order entry data is missing.
     * Otherwise it builds a preview order from the copy made by OrderDataParcelable.copyOf and
     * tags it with the intent source as notes.
     */
    override fun getPositionDetail(): OrderItem? {
        val sub = getOrCreateSubscription()
        val priceRule = sub.getOrderRulesResponse()?.getPriceRules() ?: return null
        val conidExch = getOrderRecord()?.conidExch() ?: return null
        val value = sub.getOrderEntryData()?.getParcelableData()?.value ?: return null
        val orderData = OrderDataParcelable.copyOf(value)
        // For crypto in cash-quantity mode the cash amount becomes the quantity; a cash quantity
        // of 250 gives an order quantity of 250.
        if (isCryptoRecord && orderData.isCashQuantity()) {
            orderData.setQuantity(orderData.getCashQuantity())
        }

        return OrderPreviewUtil.createOrder(orderData, conidExch, intentData.getSide(), intentData.isPreview(), priceRule).apply {
            setNotes(intentData.getSource())
        }
    }

    override fun getWebHelper(): DownloadManagerMediator? = null

    override fun requestClarification(): Boolean {
        getLogger().info("requestClarification Not yet implemented")
        return false
    }
    override fun resetSliders() {
        getLogger().info("resetSliders Not yet implemented")
    }
    override fun setLoading(loading: Boolean) {}

    override fun onAllocationSelected(id: String?, allocation: Account?) {}

    override fun setOrderListener(display: BuyingPowerDisplay?) {
        // Buying power updates go to the account data logic, which was created with
        // DisplayType.Both in onViewReady.
        accountDataLogic.postAccountUpdate(display)
    }

    /**
     * With useOverride true (the default), the focused ticket is switched off for this contract in
     * the user settings; the unsupported-preset dialog passes false to keep it. The order is
     * initialized and the controller edits and state are saved before navigating. The focused
     * shares step is popped inclusively, so back does not return to it.
     */
    fun openComplexView(useOverride: Boolean? = true) {
        if (useOverride == true) {
            UserPersistentStorage.currentSettings()?.setFocusedTicketEnabled(getContractKey(), false)
        }
        getSubscription()?.initOrder()
        orderLogic?.saveEditorChanges()
        saveState(Bundle())
        NavHostFragment.findNavController(getFragment()).navigate(
            R.id.impact_oe_complex,
            arguments,
            NavOptions.Builder().setPopUpTo(R.id.impact_oe_shares, true).build()
        )
    }

    override fun setRulesType(rulesType: OrderRulesType, force: Boolean) {
        getLogger().debug("requestSecondaryRules Not yet implemented")
    }

    override fun onRefreshed() {
        super.onRefreshed()
        // State is saved after each refresh, the same call openComplexView makes before leaving.
        saveState(Bundle())
    }

    override fun onRefreshOrders() {
    }

    override fun refreshView() {
        // Shows the status of the subscription's current order, or a null status when there is no
        // order.
        OrderFactory.showStatusInfo(this, getOrCreateSubscription().getOrder()?.getStatus())
    }

    override fun onStatusMessage(statusMessage: String?) {
    }

    override fun clearAll() {
        // onViewCleanup is an empty hook here, so clearing does nothing unless a subclass
        // overrides it.
        onViewCleanup()
    }

    /**
     * Rule refresh requests, rule refreshes and rule responses all end in refresh, which asks for
     * clarification again.
     */
    open fun requestRulesRefresh() {
        refresh()
    }

    open fun onRulesRefresh() {
        refresh()
    }

    override fun applyRules(response: OrderRulesResponse?, type: Char) {
        // The response and the type are not used here.
        refresh()
    }

    override fun onRetrySuccess() {
    }

    override fun onClose() {
    }

    override fun onPreviewReady() {
    }

    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated without attaching, leaving the parent to the fragment machinery.
        return inflater.inflate(getLayoutId(), parent, false)
    }

    abstract override fun getLayoutId(): Int

    open fun onViewCleanup() {}

    override fun onReleaseResources() {
        super.onReleaseResources()
        // cleanupListeners is called both here and from clearRootView.
        cleanupListeners()
    }

    override fun clearRootView() {
        super.clearRootView()
        cleanupListeners()
    }

    /**
     * The arguments are stored so onViewReady can rebuild intentData when the fragment comes back
     * without arguments. Controller edits are flushed before the state is kept.
     */
    override fun onSaveInstanceStateGuarded(outState: Bundle) {
        super.onSaveInstanceStateGuarded(outState)
        arguments?.let { outState.putBundle(ARGUMENTS_KEY, it) }
        orderLogic?.saveEditorChanges()
    }

    /**
     * Releases the account sheet, the controller and the clarification logic, and detaches the
     * layout listener. Detaching is skipped when the view is already gone.
     */
    private fun cleanupListeners() {
        accountBottomSheet?.release()
        orderLogic?.release()
        clarificationLogic?.release()
        layoutListener?.let { listener ->
            view?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
        }
    }

    // The close button is shown while the keypad is open and the content can scroll;
    // the first time that happens the keypad itself is hidden once
    private fun updateKeypadVisibility() {
        // For example, with the keypad open and the content able to scroll down, keypadVisible is
        // true and the close button appears. On that first pass the keypad is also hidden and
        // keypadAutoHidden is set, so a later layout pass sees keypadVisible false and hides the
        // button.
        val keypadVisible = keypadContainer?.isVisible == true &&
                (scrollView?.canScrollVertically(1) == true || scrollView?.canScrollVertically(-1) == true)
        if (closeKeyboardButton?.isVisible != keypadVisible) {
            closeKeyboardButton?.isVisible = keypadVisible
        }
        if (keypadVisible && !keypadAutoHidden) {
            keypadContainer?.isVisible = false
            keypadAutoHidden = true
        }
    }

    /**
     * Uses the same condition as updateKeypadVisibility but without the one-time automatic hide.
     */
    fun updateCloseKeyboardVisibility() {
        val keypadVisible = keypadContainer?.isVisible == true
        val canScroll =
            scrollView?.canScrollVertically(1) == true || scrollView?.canScrollVertically(-1) == true
        closeKeyboardButton?.isVisible = keypadVisible && canScroll
    }

    /**
     * When canContinue fails there is no navigation. The view gives reject haptic feedback, or a
     * virtual-key tap below Android 11, and showNextStep is called.
     */
    fun onContinueClicked() {
        if (canContinue()) {
            val navController = NavHostFragment.findNavController(this)
            val nextId = when (navController.currentDestination?.id) {
                // For example, on the shares step with a MARKET order type nextId is the time in
                // force step. With any other type, or with no controller, it is the price step.
                // Any destination other than shares, price or time in force gives null.
                R.id.impact_oe_shares -> if (orderLogic?.getOrderType()?.token() == OrderTypeToken.MARKET) R.id.impact_focused_oe_tif else R.id.impact_focused_oe_price
                R.id.impact_focused_oe_price -> R.id.impact_focused_oe_tif
                R.id.impact_focused_oe_tif -> R.id.impact_focused_oe_preview
                else -> null
            }
            // Edits are saved even when there is no next destination to navigate to.
            orderLogic?.saveEditorChanges()
            if (nextId != null) {
                navController.navigate(nextId, arguments)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                view?.performHapticFeedback(HapticFeedbackConstants.REJECT)
            } else {
                view?.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            }
            showNextStep()
        }
    }

    abstract fun canContinue(): Boolean

    abstract fun showNextStep()

    override fun isDefault(): Boolean = false

    open fun getEditorType(): Oe2EditorType? = null

    /** The id of the account the order is for; null while none is selected. */
    val accountNumber: String?
        get() = getAccount()?.accountId()

    // OrderEntryCallbacks members, answered from the controller, the subscription and the intent.
    override fun resetOrder() {
        // Only the controller's controls are cleared; the subscription keeps its order.
        orderLogic?.clearControls()
    }

    override fun dismissKeyboard() {
        activity?.let { BaseUIUtil.hideKeyboard(it) }
    }

    /**
     * All progress callbacks route to setLoading, which does nothing in this class.
     */
    override fun showProgress() = setLoading(true)

    override fun hideProgress() = setLoading(false)

    override fun setLoading4(loading: Boolean) = setLoading(loading)

    override fun hasChanges(): Boolean = getSubscription()?.hasPendingChanges() == true

    /**
     * Pending means the same as having unsent changes in the subscription.
     */
    override fun isPending(): Boolean = hasChanges()

    /** An action waits to run once the order is sent. */
    override fun isSubmitting(): Boolean = getSubscription()?.getPendingAction() != null

    override fun isSending(): Boolean = isSubmitting()

    /** Sent without a confirmation step. */
    override fun isAutoSubmit(): Boolean = getSubscription()?.needsConfirmation() == false

    /**
     * The inverse of isSupportedRecord, so contracts that do not support order entry are
     * read-only.
     */
    override fun isReadOnly(): Boolean = !OrderUtils.isOrderEntrySupported(getOrderRecord())

    override fun getTitleText(): String? = activity?.title?.toString()

    override fun getLabel(): String? = getPreviewText()

    override fun getWarning(): String? = getWarningText()

    override fun getExchange(): String? = getOrderRecord()?.exchange()

    /**
     * Returns the preview order from getPositionDetail, so it is null under the same conditions.
     */
    override fun getOrderTemplate(): OrderItem? = getPositionDetail()

    override fun buildOrderItem(flags: OrderFlags?): OrderItem? = orderLogic?.createOrderFor(getOrderRecord())

    override fun onStart2() {
        orderLogic?.refreshControls()
    }

    override fun setAccount(accountId: String?, annotateData: AccountAnnotateData?) {
        // The account is looked up by id before being set on the subscription. annotateData is not
        // used.
        getSubscription()?.setAccount(Account.find(accountId))
    }

    override fun toggleAdvanced() = openComplexViewFromUi()

    override fun onPostSubmit() {
        getSubscription()?.clearPending()
    }

    override fun onSubmitDone() {
        getSubscription()?.notifyDone()
    }

    override fun getOrderParams(): OrderParams? = getSubscription()?.getOrder()

    /** The order the presets of the intent make for the contract. */
    override fun getDefaultOrderParams(): OrderParams = OrderData.PresetOrderData(
        orderLogic?.orderRules, intentData.getPresetQuantity(), intentData.getSide(), intentData.isPositionClose(),
        getAccount(), intentData.getOrigin(), null, false
    )

    /**
     * Any passed arguments are ignored; the result is always the preset order.
     */
    override fun createOrderParams(vararg args: Any?): OrderParams = getDefaultOrderParams()

    /** The controller's controls changed: each change is an order parameter change. */
    open fun onQuantityChanged() = onOrderParamsChanged()

    open fun onLimitPriceChanged() = onOrderParamsChanged()

    open fun onTifChanged() = onOrderParamsChanged()

    /** An order parameter changed: the estimate panel follows it. */
    open fun onOrderParamsChanged() {
        updatePreviewPanel(orderLogic)
    }

    /**
     * The estimate panel is bound only for option contracts and only when a controller is given.
     * Other security types leave it untouched.
     */
    fun updatePreviewPanel(controller: ImpactFocusedOrderController?) {
        if (SecurityType.isOption(getSecType()) && controller != null) {
            profileLogic?.bind(controller, intentData, getSideCode())
        }
    }

    /**
     * An error paints the currency code in the theme's impact_red color. Clearing the error
     * restores the color captured in onViewReady.
     */
    fun updateCurrencyColor(error: Boolean) {
        currencyCodeView?.setTextColor(
            if (error) BaseUIUtil.getColorFromAttr(requireContext(), R.attr.impact_red) else currencyCodeColor
        )
    }

    /**
     * The dialog is not cancelable, so its button is the only way out, and it always leads to the
     * complex ticket. It is shown only when no dialog with that tag is already attached.
     * setupUnsupportedOrderDialogListener reattaches the listener to a restored one.
     */
    fun showUnsupportedOrderDialog() {
        AlertDialogFragment.newInstance(
            AlertDialogFragment.AlertDialogArgs()
                .setTitle(
                    Localizer.get(
                        R.string.UNSUPPORTED_ORDER_PRESET
                    )
                )
                .setMessage(Localizer.get(R.string.YOU_WILL_REDIRECTED_TO_ADVANCED_ORDER_TICKET))
                .setPositiveButtonText(
                    Localizer.get(R.string.CONTINUE)
                )
        ).apply {
            setListener(unsupportedPresetListener)
            isCancelable = false
        }.also { dialog ->
            if (childFragmentManager.findFragmentByTag(UNSUPPORTED_ORDER_DIALOG_TAG) == null) {
                dialog.show(childFragmentManager, UNSUPPORTED_ORDER_DIALOG_TAG)
            }
        }
    }

    fun showOptionDetailSheet() {
        // The controller's quantity is converted with toInt, or is 0 when there is no controller
        // or no quantity.
        val quantity = orderLogic?.quantity?.toInt() ?: 0

        ImpactOptionDetailBottomSheetFragment.newBuilder(
            intentData.getContractInfo().conidExch(),
            TradeAction.get(intentData.getSide()),
            intentData.getSource() ?: ""
        )
            .setWebDrivenExtras(getOrCreateSubscription().getOrderKey())
            .setHideActionButtons(true)
            .setGardeNorSize(quantity)
            .build()
            .show(childFragmentManager, "ImpactOptionDetailBottomSheetFragment")
    }

    companion object {
        /**
         * Bundle key for the fragment arguments in saved state, shared by
         * onSaveInstanceStateGuarded and onViewReady.
         */
        const val ARGUMENTS_KEY = "FRAGMENT_ARGUMENTS"

        private const val UNSUPPORTED_ORDER_DIALOG_TAG = "UNSUPPORTED_ORDER_PRESET"

        /**
         * Mirrors openComplexView: it goes to the focused shares step and pops the complex ticket
         * inclusively, so the two tickets replace each other on the back stack.
         */
        @JvmStatic
        fun openFocusedView(fragment: Fragment, bundle: Bundle?) {
            NavHostFragment.findNavController(fragment).navigate(
                R.id.impact_oe_shares,
                bundle,
                NavOptions.Builder().setPopUpTo(R.id.impact_oe_complex, true).build()
            )
        }

        // No order data counts as supported; otherwise order type and time in force must both pass the focused ticket filters
        @JvmStatic
        fun isSupported(orderData: OrderDataParcelable?): Boolean {
            if (orderData == null) {
                return true
            }
            val token = OrderTypeToken.fromCode(orderData.orderTypeKey())
            // Advanced-only order types are rejected before either filter is consulted.
            if (OrderTypeToken.isAdvancedOnly(token)) {
                return false
            }
            // The tif key is wrapped in an OrderDestination for the controller's tifFilter; a null
            // key passes null to the filter.
            val tif = orderData.tifKey()?.let { OrderDestination(it, 0, false) }
            return ImpactFocusedOrderController.orderTypeFilter.test(token) &&
                ImpactFocusedOrderController.tifFilter.test(tif)
        }
    }
}
