/*
 * Shows a bottom sheet for swapping a source ("swap") contract into a target contract, backed by a
 * SwapSubscription that keeps the primary (source) and secondary (target) controllers and the
 * chosen account. The companion's show helpers put the contract ids in the arguments, and
 * show(manager) adds a dim background and sets a static "shown" flag. Contract picks come back
 * from a search activity through onActivityResult, and account picks come back from the account
 * chooser through accountListener. Both load or dispose controllers on the subscription and then
 * call refreshViews, which derives every message, enabled state and constraint set from what has
 * loaded. The preview button turns the loaded pair into a market order preview and dismisses this
 * sheet, and fund swaps also show an editable quantity field.
 */
package atws.shared.orders.swap

import account.Account
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.transition.TransitionManager
import app.nav.AppFacade
import app.attrs.SubscriptionMgr
import atws.activity.base.BaseFragmentHost
import atws.activity.base.BaseFragmentLogic
import atws.activity.base.RequestCodeHost
import atws.shared.account.BalanceCallback
import atws.shared.account.ExpandableAllocationDisplayMode
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.FragmentState
import atws.shared.activity.orders.OrderDataParcelable
import atws.shared.activity.orders.OrderUtils
import atws.shared.app.DefaultAccountManager
import atws.shared.orders.preview.OrderPreviewBottomSheetDialogFragment
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.ui.component.EnhancedEditText
import atws.shared.ui.component.PrivacyDisplayMode
import atws.shared.ui.component.PrivacyModeTextView
import atws.shared.util.ActivityRequestCodes
import atws.shared.util.BaseUIUtil
import app.logging.StringUtils
import app.contracts.SecurityType
import control.AppType
import control.Control
import control.EventContract
import resources.StringResources
import mktdata.FundExchangeType
import orders.OrderTypeToken
import orders.TimeInForce
import portfolio.PositionUtils
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import app.contract.selection.ContractSelectedParcelable
import utils.LogUtils
import utils.OptionalValue
import utils.PrivacyModeSnackbar
import utils.StringCallback
import utils.TwsFullScreenDimBackgroundDialogFragment

/**
 * Implements BaseFragmentHost so that stateHelper can attach, show, hide and detach the
 * subscription from the lifecycle callbacks below.
 */
class SwapBottomSheetDialogFragment : TwsBottomSheetDialogFragment(), BaseFragmentHost {
    /**
     * Requires lifecycleHelper to be a FragmentState, otherwise construction throws
     * ClassCastException.
     */
    private val stateHelper = BaseFragmentLogic(this, lifecycleHelper as FragmentState)
    /**
     * Receives the account picked in Oe2AccountBottomSheetDialogFragment. onViewCreated registers
     * it again, so a chooser that is still open when the sheet is recreated reports to the new
     * instance.
     */
    private val accountListener = object : BalanceCallback {
        override fun onAccountSelected(account: Account?) {
            onAccountChanged(OptionalValue.ofNullable(account))
        }

        override fun getAccountGroups(): List<*> {
            // Passes the primary controller's order rules, or null when no source contract has
            // been loaded.
            return OrderUtils.getAccountDisplayNames(subscription.primaryController?.orderRules)
        }

        // Cancelling the chooser leaves the current account and contracts untouched.
        override fun onCancel() {
        }
    }
    /**
     * Built on first use by getSubscriptionKey and cleared in onDestroy, so a later instance
     * builds its own key.
     */
    private var cachedSubscriptionKey: BaseSubscription.SubscriptionKey? = null
    /**
     * Filled lazily by getSubscription, or replaced by onSubscriptionChanged when a parent already
     * holds a subscription with the same key.
     */
    private var swapSubscription: SwapSubscription? = null
    private var rootView: View? = null
    private var messageText: TextView? = null
    private var hintText: TextView? = null
    private var warningText: TextView? = null
    private var swapView: SwapOrderView? = null
    private var targetView: SwapOrderView? = null
    private var previewButton: View? = null
    private var detailsView: View? = null
    private var privacyContainer: View? = null
    private var privacyText: PrivacyModeTextView? = null
    private var inputContainer: View? = null
    private var amountEdit: EnhancedEditText? = null
    private var hiddenFocusView: View? = null
    private var clearButton: View? = null
    private var refreshButton: View? = null
    private var linksView: SwapOrderLinksView? = null
    private var disclosureLink: TextView? = null
    /**
     * Root ConstraintLayout that applyConstraints switches between the two sets below.
     */
    private var layout: ConstraintLayout? = null
    /**
     * Cloned from the inflated layout in onViewCreated, before anything changes it, so it keeps
     * the inflated positions.
     */
    private val expandedConstraints = ConstraintSet()
    /**
     * Loaded from the alternate collapsed layout, which is used whenever any contract is loaded.
     */
    private val collapsedConstraints = ConstraintSet()
    /**
     * Read once at construction. When it is false the account row is never bound, privacyText
     * stays null and updateAccountName does nothing.
     */
    private val showPrivacy = !Control.getInstance().allocationHolder.isRestricted()
    /**
     * Both outcomes end in the account chooser: success passes the default account on, and an
     * error passes null.
     */
    private val defaultAccountCallback: StringCallback = object : StringCallback {
        override fun onError(reason: String?) {
            logger.log(".defaultAccountGetCallback.fail Reason: $reason")
            showAccountChooser(null)
        }

        override fun onResult(obj: Any?) {
            handleDefaultAccount(obj as DefaultAccountManager.DefaultAccount)
        }

        // The fetched default account becomes the chooser's secondary allocation.
        fun handleDefaultAccount(result: DefaultAccountManager.DefaultAccount) {
            logger.log(".defaultAccountGetCallback.done defaultAccount: " + result.account)
            showAccountChooser(result)
        }

        // With a null default account the chooser gets no secondary allocation and is not compact.
        fun showAccountChooser(defaultAccount: DefaultAccountManager.DefaultAccount?) {
            activity?.apply {
                supportFragmentManager?.apply {
                    // The primary allocation is the sheet's current account, or the globally
                    // selected account if none is set yet. Compact mode is used only when the
                    // default account is itself primary.
                    Oe2AccountBottomSheetDialogFragment.showWithBuilder(this, Oe2AccountBottomSheetDialogFragment.Builder()
                            .setPrimaryAllocations(OptionalValue.ofNullable(subscription.defaultAccount
                                    ?: Control.getInstance().selectedAccount))
                            .setShowPositions(true)
                            .setShowTotals(true)
                            .setDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT)
                            .setSecondaryAllocations(OptionalValue.ofNullable(defaultAccount?.account))
                            .setCompact(defaultAccount != null && defaultAccount.isPrimary)
                            .setShowSummary(true)
                            .setExpanded(true),
                            accountListener)
                }
            }
        }
    }

    /**
     * Receives the contract selected in the contract search.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // The mirror_data extra is echoed back from startContractSearch, and its value ("swap" or
        // "target") picks which side the returned contract fills.
        if (intent != null) {
            // Tells whether the result is for the swapped or the target contract
            val returnData = intent.getStringExtra("atws.form.selectcontract.mirror_data")
            if (StringUtils.isNotEmpty(returnData)) {
                val contract = intent.getParcelableExtra<ContractSelectedParcelable>("atws.contractdetails.data")
                if (contract != null) {
                    val quoteItem = contract.quoteItem
                    // Both branches pass the quote item's conidExch on, and the handlers load it
                    // into the matching controller.
                    when (returnData) {
                        "swap" -> {
                            val conIdExText = quoteItem.conidExch
                            onSwapContractSelected(conIdExText)
                        }
                        "target" -> {
                            val conIdExText = quoteItem.conidExch
                            onTargetContractSelected(conIdExText)
                        }
                        else -> LogUtils.error("Contract search has returned " + "a contract without conidex.")
                    }
                } else {
                    LogUtils.error("Contract search has not returned a contract.")
                }
            } else LogUtils.error("Contract search has not returned " + "MIRROR_DATA string. Cannot detect if result is for Swapped or Target.")
        } else LogUtils.error("Contract search returned empty result.")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attached here so the subscription exists before createContentView reads and sets its
        // order type.
        stateHelper.attachSubscription()
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Called only to look up or create the subscription. The security type comes from the
        // arguments, which only createWithContract fills, and it decides isFundSwap for the whole
        // sheet.
        getSubscription()
        subscription.orderType = SecurityType.get(arguments?.getString("atws.activity.secType"))

        val view = inflater.inflate(LayoutIds.swap_bottom_sheet, container, false)
        // Kept so that findViewById can resolve views for BaseFragmentHost.
        rootView = view
        return rootView!!
    }

    override fun onDialogAction(requestCode: Int, dialogInterface: Dialog?, arguments: Bundle?): Boolean = false

    override fun onDestroy() {
        super.onDestroy()
        // Clearing both fields makes the next access look the subscription up again through
        // SubscriptionMgr instead of reusing a stale reference.
        cachedSubscriptionKey = null
        swapSubscription = null
    }

    /**
     * Returns null until createContentView has inflated the root.
     */
    override fun findViewById(id: Int): View? = rootView?.findViewById(id)

    override fun onDestroyView() {
        super.onDestroyView()
        stateHelper.detachSubscription()
    }

    override fun getFragment(): Fragment = this

    override fun onDismiss(dialog: DialogInterface) {
        // The dim background is dismissed only when no order preview is showing, so the preview
        // opened by the preview button keeps its dim backdrop after this sheet closes.
        if (parentFragmentManager.findFragmentByTag("OrderPreviewBottomSheetDialogFragment") == null) {
            (parentFragmentManager.findFragmentByTag("TwsFullScreenDimBackgroundDialogFragment") as? TwsFullScreenDimBackgroundDialogFragment)?.dismissAllowingStateLoss()
        }

        super.onDismiss(dialog)
        // Resets the static flag that show(manager) set, so canShow allows a new sheet.
        swapSheetShown = false
    }

    override fun getHostActivity(): FragmentActivity? = BaseFragmentLogic.safeActivityOf(this)

    /**
     * The key combines the class name with the activity's subscription callbacks. The cast
     * requires the host activity to implement RequestCodeHost. If the first call happens while
     * detached, the key has no callbacks and stays that way until onDestroy.
     */
    fun getSubscriptionKey(): BaseSubscription.SubscriptionKey {
        if (cachedSubscriptionKey == null) {
            val fragmentActivity = activity
            if (fragmentActivity != null) {
                val callbacks = (fragmentActivity as RequestCodeHost).subscriptionCallbacks
                cachedSubscriptionKey = BaseSubscription.SubscriptionKey(SwapBottomSheetDialogFragment::class.java.name, callbacks)
            } else {
                cachedSubscriptionKey = BaseSubscription.SubscriptionKey(SwapBottomSheetDialogFragment::class.java.name)
            }
        }
        return cachedSubscriptionKey!!
    }

    /**
     * Looks for a registered subscription under the key first and creates a new one only when none
     * exists, so a recreated sheet keeps the loaded contracts and account.
     */
    override fun getSubscription(): SwapSubscription {
        if (swapSubscription == null) {
            swapSubscription = SubscriptionMgr.getSubscription(getSubscriptionKey()) as SwapSubscription?
        }
        if (swapSubscription == null) {
            swapSubscription = SwapSubscription(getSubscriptionKey())
        }
        return swapSubscription!!
    }

    /**
     * Adopts the last subscription in the parent that has this sheet's key. If there is none, it
     * registers its own, so at most this sheet adds one entry per parent.
     */
    override fun onSubscriptionChanged(parentSubscription: BaseSubscription) {
        val key = getSubscriptionKey()

        @Suppress("UNCHECKED_CAST")
        val model = (parentSubscription.getSubscriptions() as List<BaseSubscription>).filter { it.getKey() == key }

        if (model.isEmpty()) {
            parentSubscription.addSubscription(subscription)
        } else {
            swapSubscription = model.last() as SwapSubscription
        }
    }

    /**
     * Blocked so that every caller goes through show(manager), which always uses TAG, adds the dim
     * background and sets swapSheetShown.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        warningText = view.findViewById(ViewIds.swap_warning)
        // In a fund swap the source comes only from the arguments, so tapping the source view does
        // nothing.
        swapView = view.findViewById<SwapOrderView>(ViewIds.swap_order).apply {
            if (!isFundSwap()) setOnClickListener { startContractSearch("swap") }
        }
        targetView = view.findViewById<SwapOrderView>(ViewIds.target_order).apply { setOnClickListener { startContractSearch("target") } }
        detailsView = view.findViewById(ViewIds.swap_details)
        previewButton = view.findViewById<View>(ViewIds.preview_button).apply {
            setOnClickListener {
                // While the amount field is being edited, the first tap only moves focus away,
                // which normalizes the amount through the focus listener. The next tap builds the
                // order.
                if (amountEdit!!.hasFocus()) {
                    focusHiddenView()
                } else {
                    val orderData = OrderDataParcelable()
                    // Throws IllegalStateException when no account is set. refreshViews enables
                    // the button only when an account is present and both contracts are loaded.
                    orderData.setAccount(checkNotNull(subscription.defaultAccount).accountId())

                    // The swap is always previewed as a DAY market order that is not allowed
                    // outside regular trading hours.
                    orderData.setOrderType(OrderTypeToken.MARKET.code)
                    orderData.setTimeInForce(TimeInForce.DAY.code())
                    orderData.setOutsideRth("false")

                    // The quantity is the subscription's position as text, or null when it has
                    // none.
                    orderData.setQuantity(subscription.getPosition()?.toString())
                    orderData.setTargetConid(subscription.secondaryController!!.conid)

                    // The source record is wrapped as the selected contract handed to the preview.
                    val rightContract = ContractSelectedParcelable.fromRecord(subscription.primaryController!!.record)

                    // The preview gets both conids, the source underlying, the order data and the
                    // source order rules. The !! calls assume both controllers are still loaded
                    // when the button is tapped.
                    val card = OrderPreviewBottomSheetDialogFragment.createForSwap(
                            subscription.primaryController!!.conid,
                            subscription.secondaryController!!.conid,
                            subscription.primaryController!!.recordData.underlying!!,
                            orderData,
                            subscription.primaryController!!.orderRules!!,
                            rightContract,
                            'S', isFundSwap()
                    )

                    // Shown before dismiss() so that onDismiss can find the preview by its tag and
                    // leave the dim background up.
                    card.showNowWithDim(parentFragmentManager)

                    dismiss()
                }
            }
        }
        messageText = view.findViewById(ViewIds.swap_message)
        hintText = view.findViewById(ViewIds.swap_hint)

        if (showPrivacy) {
            // Fund swaps use a different account container, and that container does not open the
            // account chooser on click.
            privacyContainer = view.findViewById<View>(if (isFundSwap()) ViewIds.fund_account_container else ViewIds.account_container)?.apply {
                privacyText = findViewById<PrivacyModeTextView?>(ViewIds.account_name)?.apply { setMode(getPrivacyMode()) }

                if (!isFundSwap()) {
                    setOnClickListener {
                        // Fetching the default account opens the chooser through
                        // defaultAccountCallback. Nothing happens when no DefaultAccountManager is
                        // available.
                        DefaultAccountManager.getInstance().ifPresent { defaultAccountManager: DefaultAccountManager ->
                            defaultAccountManager.requestDefaultAccount(OptionalValue.of(defaultAccountCallback), false)
                        }
                    }
                }

                // Made visible explicitly; applyConstraints then keeps it visible in both
                // constraint sets.
                visibility = View.VISIBLE
            }

            updateAccountName()
        }

        // Must be found before the clone below, or the expanded set would be cloned from null.
        layout = view.findViewById(ViewIds.swap_layout)

        // Binds the fund quantity field; it has to run before refreshViews calls updateInputState.
        bindInputViews(view as ViewGroup)

        // Clones the inflated layout before any constraint set has been applied.
        expandedConstraints.clone(layout)
        collapsedConstraints.load(context, LayoutIds.swap_bottom_sheet_collapsed)

        linksView = view.findViewById<SwapOrderLinksView?>(ViewIds.swap_links)?.apply {
            // The links view learns whether this is a fund swap and opens the legal disclosures
            // sheet when tapped.
            bind(isFundSwap(), AppType.hsbc(), true) {
                SwapLegalDisclosuresBottomSheetFragment.show(parentFragmentManager, isFundSwap())
            }
        }
        disclosureLink = view.findViewById<TextView?>(ViewIds.disclosures_link)?.apply {
            // The click handler is attached only for the app type that AppType reports. For other
            // types the link has no handler and is hidden in the collapsed set.
            if (AppType.hsbc())
                setOnClickListener { SwapLegalDisclosuresBottomSheetFragment.show(parentFragmentManager, isFundSwap()) }
        }

        collapsedConstraints.setVisibility(ViewIds.disclosures_link, if (AppType.hsbc()) View.VISIBLE else View.GONE)

        // After recreation with a contract already loaded, the collapsed set is applied at once
        // without animation, so the sheet does not start expanded.
        if (savedInstanceState != null && (subscription.isSecondaryLoaded || subscription.isPrimaryLoaded)) {
            applyConstraints(false)
        }

        // A target conidex from the arguments is loaded immediately. A source conidex has to wait
        // in onAccountChanged until an account is known.
        val extraTime = arguments?.getString("atws.activity.impact.preview.target_conidex", null)
        if (extraTime != null) {
            subscription.loadSecondaryContract(extraTime)
        }

        activity?.also { activity ->
            val fragmentManager = activity.supportFragmentManager
            // Re-attaches accountListener to any account chooser that is still showing.
            if (fragmentManager != null) Oe2AccountBottomSheetDialogFragment.updateListener(fragmentManager, accountListener)
        }

        // Brings every view in line with the subscription's current state before the sheet
        // appears.
        refreshViews()
        PrivacyModeSnackbar().showInFragmentWithCallback(this, view)
    }

    override fun onPause() {
        super.onPause()
        // Pausing hides the subscription and resuming shows it again, so it tracks visibility.
        stateHelper.hide()
    }

    override fun onResume() {
        super.onResume()
        stateHelper.show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        stateHelper.pauseSubscription()
    }

    override fun onStop() {
        super.onStop()
        // The host footer is the same helper that drives the subscription.
        stateHelper.onShowHook()
    }

    override fun getFooter(): BaseFragmentLogic = stateHelper

    override fun getSubscriptionName(): String = "SwapBottomSheetDialogFragment"

    override fun onRefresh() = Unit

    /**
     * Opens either the source or the target search activity. The extras describe the current
     * source contract and echo mirrorData back, so onActivityResult knows which side to fill.
     */
    fun startContractSearch(mirrorData: String) {
        val intent = Intent(context, if (mirrorData == "swap") AppFacade.activityClasses().swapSearchActivity() else AppFacade.activityClasses().targetSearchActivity())
        intent.putExtra("atws.activity.transparent", true)
        intent.putExtra("atws.form.selectcontract.returnToParent", true)
        intent.putExtra("atws.form.selectcontract.swap_contract_search", true)

        intent.putExtra("atws.form.selectcontract.companySearchSecTypes", SecurityType.joinCodes(SecurityType.getSupportedTypes()))
        intent.putExtra("atws.form.selectcontract.swap_conid", subscription.primaryController?.recordData?.conid)
        intent.putExtra("atws.form.selectcontract.swap_symbol", subscription.primaryController?.recordData?.shortSymbol)
        intent.putExtra("atws.form.selectcontract.mirror_data", mirrorData)

        // Fund swaps also pass the fund family conidex and whether the source is a US native fund,
        // so the search can be limited to matching funds.
        if (isFundSwap()) {
            intent.putExtra("atws.form.selectcontract.fund_family_conidex", subscription.primaryController?.recordData?.conidExch)
            intent.putExtra("atws.mfund.exchange.isusnativefundswap", isUsNativeFund())
        }

        startActivityForResult(intent, ActivityRequestCodes.CONTRACT_SEARCH)
    }

    fun onSwapContractSelected(conIdEx: String) {
        // The argument is removed so that onAccountChanged does not later reload it over the
        // user's choice.
        arguments?.remove("atws.activity.conidExchange")
        subscription.loadPrimaryContract(conIdEx)
        refreshViews()
    }

    fun onTargetContractSelected(conIdEx: String) {
        // The argument is dropped once the user picks a target.
        arguments?.remove("atws.activity.impact.preview.target_conidex")
        subscription.loadSecondaryContract(conIdEx)
        refreshViews()
    }

    /**
     * A new account disposes both controllers. Only the source conidex from the arguments is
     * reloaded, and only when the previous account was empty. Example: the first pick of account A
     * with conidExchange "X" in the arguments loads "X" and removes it, so a later switch to
     * account B leaves both sides empty.
     */
    fun onAccountChanged(accountOpt: OptionalValue<Account>) {
        val previousAccount = subscription.defaultAccount
        subscription.defaultAccount = accountOpt.orElse(null)
        subscription.disposePrimaryController()
        subscription.disposeSecondaryController()
        // Posted through the host activity; nothing runs while the sheet is detached.
        refreshViewsOnUiThread()
        // The contract passed in the arguments can only be loaded once an account is known
        if (Account.isEmpty(previousAccount)) {
            val conidEx = arguments?.getString("atws.activity.conidExchange", null)
            if (conidEx != null && subscription.primaryController == null && !Account.isEmpty(subscription.defaultAccount)) {
                subscription.loadPrimaryContract(conidEx)
                arguments?.remove("atws.activity.conidExchange")
            }
        }
    }

    fun refreshViewsOnUiThread() {
        hostActivity?.runOnUiThread { refreshViews() }
    }

    /**
     * Derives the whole UI from which sides are loaded. Example: source loaded and target not
     * gives a disabled preview, the "source selected" message and a visible hint. Both loaded and
     * an account set enables preview and hides the hint.
     */
    fun refreshViews() {
        updateAccountName()
        val primaryLoaded = subscription.isPrimaryLoaded
        val secondaryLoaded = subscription.isSecondaryLoaded
        val anyLoaded = primaryLoaded || secondaryLoaded
        val bothSet = primaryLoaded && secondaryLoaded
        // Without an account neither side can be picked and preview stays disabled.
        val selectable = Account.isEmpty(subscription.defaultAccount).not()
        previewButton?.isEnabled = bothSet && selectable
        targetView?.isEnabled = selectable
        swapView?.isEnabled = selectable
        linksView?.isEnabled = anyLoaded
        disclosureLink?.isEnabled = anyLoaded
        // The message shows both underlyings. The hint is hidden because nothing is left to
        // choose.
        if (bothSet) {
            val swapMessage = if (isFundSwap()) StringIds.swap_fund_both_selected else StringIds.swap_both_selected
            messageText?.text = StringResources.format(swapMessage, subscription.primaryController!!.recordData.underlying, subscription.secondaryController!!.recordData.underlying)
            hintText?.visibility = View.GONE
        } else if (primaryLoaded) {
            val messageResId = if (isFundSwap()) StringIds.swap_fund_source_selected else StringIds.swap_source_selected
            messageText?.text = StringResources.format(messageResId, subscription.primaryController!!.recordData.underlying)
            if (isFundSwap()) {
                // The US native fund hint can contain links, so it needs LinkMovementMethod to
                // make them tappable.
                if (isUsNativeFund()) {
                    hintText?.text = getDescription(StringIds.swap_fund_us_native_hint)
                    hintText?.movementMethod = LinkMovementMethod.getInstance()
                } else {
                    hintText?.text = getDescription(StringIds.swap_fund_hint)
                }
            } else {
                hintText?.text = StringResources.format(StringIds.swap_source_selected_hint, subscription.primaryController!!.recordData.underlying)
            }
            hintText?.visibility = View.VISIBLE
        } else if (secondaryLoaded) {
            val messageResId = if (isFundSwap()) StringIds.swap_fund_target_selected else StringIds.swap_target_selected
            messageText?.text = StringResources.format(messageResId, subscription.secondaryController!!.recordData.underlying)
            val hintResId = if (isFundSwap()) StringIds.swap_fund_target_selected_hint else StringIds.swap_target_selected_hint
            hintText?.text = StringResources.format(hintResId, subscription.secondaryController!!.recordData.underlying)
            hintText?.visibility = View.VISIBLE
        } else {
            messageText?.text = StringResources.get(if (isFundSwap()) StringIds.swap_fund_none_selected else StringIds.swap_none_selected)
            hintText?.apply {
                text = if (isFundSwap()) getDescription(if (isUsNativeFund()) StringIds.swap_fund_us_native_none_hint else StringIds.swap_fund_hint) else StringResources.get(StringIds.swap_none_selected_hint)
                visibility = View.VISIBLE
            }
        }

        // Runs after the messages so the fund amount field follows the current source state.
        updateInputState()

        // The source view binds to the loaded record. Otherwise it shows loading, error or select
        // state, in that order of precedence.
        if (primaryLoaded) {
            activity?.let { activity ->
                val mainRecordData = subscription.primaryController!!.recordData
                val mainOrderRules = subscription.primaryController!!.orderRules!!

                swapView?.bindSellRecord(activity, mainRecordData, mainOrderRules)
                // The target view titles itself from the source contract being sold and the
                // current account.
                targetView?.setSoldTitle(mainRecordData, mainOrderRules, subscription.defaultAccount)

                if (isFundSwap()) {
                    val independentPosition = mainRecordData.independentPosition
                    // The fund position warning appears only when the record has a non-empty
                    // independent position.
                    if (StringUtils.isNotEmpty(independentPosition)) {
                        warningText?.visibility = View.VISIBLE
                        warningText?.text = StringResources.format(StringIds.swap_fund_position_warning, independentPosition)
                    }
                }
            }
        } else if (subscription.isPrimaryLoading) {
            swapView?.setLoadingState(subscription.orderType)
        } else if (subscription.isPrimaryFailed) {
            swapView?.setErrorState(subscription.primaryLabel)
        } else {
            swapView?.setSelectState(subscription.orderType)
        }

        // The target view is bound with the source record and rules as well, which are null while
        // the source is not loaded.
        if (secondaryLoaded) {
            activity?.let { activity ->
                targetView?.bindSwap(activity, subscription.defaultAccount, subscription.secondaryController!!.recordData,
                        subscription.secondaryController!!.orderRules!!,
                        subscription.primaryController?.recordData, subscription.primaryController?.orderRules, primaryLoaded)
            }
        } else if (subscription.isSecondaryLoading) {
            targetView?.setLoadingState(subscription.orderType)
        } else if (subscription.isSecondaryFailed) {
            targetView?.setErrorState(subscription.secondaryLabel)
        } else {
            targetView?.setSelectState(subscription.orderType)
        }

        // The preview button's visibility tells which constraint set is in place, so the sets are
        // reapplied only when it disagrees with anyLoaded. With any contract loaded the collapsed
        // set is used, with none the expanded set. A missing button always reapplies.
        if (previewButton.let { it == null || (it.visibility == View.VISIBLE) != anyLoaded }) {
            applyConstraints(true, expand = anyLoaded.not())
        }
    }

    /**
     * Depends on the order type set in createContentView from the secType argument.
     */
    private fun isFundSwap(): Boolean = subscription.orderType == SecurityType.FUND

    /**
     * Reads the field directly rather than through getSubscription, so it returns false before the
     * subscription exists or when there is no primary symbol.
     */
    fun isUsNativeFund(): Boolean = swapSubscription?.primarySymbol?.let { it == FundExchangeType.NATIVE_US_FUND.code() } ?: false

    /**
     * Posts a modal error dialog on the UI thread. It shows nothing once detached.
     */
    fun showError(error: String) {
        hostActivity?.also {
            it.runOnUiThread {
                AlertDialog.Builder(it)
                        .setTitle(StringIds.error_title)
                        .setMessage(error)
                        .setPositiveButton(StringIds.ok) { _, _ -> }
                        .create()
                        .show()
            }
        }
    }

    /**
     * The !! calls require the inflated layout to contain the input container. Losing focus, the
     * done key and back each end editing, and the first two normalize the typed amount.
     */
    fun bindInputViews(root: ViewGroup) {
        inputContainer = root.findViewById(ViewIds.swap_input_container)
        hiddenFocusView = inputContainer!!.findViewById(ViewIds.swap_focus_holder)
        amountEdit = inputContainer!!.findViewById<EnhancedEditText>(ViewIds.swap_amount).apply {
            this.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    normalizeAmount()
                }
            }

            this.setSelectAllOnFocus(true)

            this.setBackPressedAction { focusHiddenView() }

            // The done key normalizes the amount and passes focus to the hidden holder view.
            BaseUIUtil.setDoneKeyListener(this, { normalizeAmount() }, this.id, hiddenFocusView)

        }

        clearButton = inputContainer!!.findViewById<View>(ViewIds.swap_amount_reset).apply { setOnClickListener { resetAmount() } }

        refreshButton = inputContainer!!.findViewById<View>(ViewIds.swap_amount_refresh).apply { setOnClickListener { refreshAmount() } }
    }

    /**
     * Moving focus to an invisible holder is how editing ends. The amount field's focus listener
     * then normalizes the text.
     */
    private fun focusHiddenView() {
        hiddenFocusView?.requestFocus()
    }

    /**
     * The amount field exists only for fund swaps. On each refresh it is enabled and refilled with
     * the formatted position once the source is loaded, and disabled otherwise.
     */
    fun updateInputState() {
        if (isFundSwap()) {
            val enabled = subscription.isPrimaryLoaded
            if (enabled) {
                amountEdit?.setEnabled(true)
                amountEdit?.setText(subscription.formattedPosition)
                clearButton?.isEnabled = true
                refreshButton?.isEnabled = true
            } else {
                amountEdit?.setEnabled(false)
                clearButton?.isEnabled = false
                refreshButton?.isEnabled = false
            }
            inputContainer?.visibility = View.VISIBLE
        } else {
            inputContainer?.visibility = View.GONE
        }
    }

    fun normalizeAmount() {
        // Replaces the typed text with the subscription's parsed form of it.
        amountEdit?.setText(subscription.parseTypedQuantity(amountEdit!!.text.toString()))
    }

    /**
     * The keyboard is hidden and focus moved away first. The focus change normalizes the old text
     * before it is replaced with the next quantity text.
     */
    fun resetAmount() {
        BaseUIUtil.hideKeyboardFromBinder(context, amountEdit?.windowToken)

        focusHiddenView()

        amountEdit?.setText(subscription.getNextQuantityText())
    }

    /**
     * The same order as resetAmount, so the incremented quantity is not overwritten by the
     * focus-loss normalization.
     */
    fun refreshAmount() {
        BaseUIUtil.hideKeyboardFromBinder(context, amountEdit?.windowToken)

        focusHiddenView()

        amountEdit?.setText(subscription.getIncrementedQuantityText())
    }

    /**
     * Builds the hint text from the resource and the source underlying. The underlying is null
     * while no source is loaded.
     */
    fun getDescription(resStringId: Int): CharSequence =
            BaseUIUtil.getSpannableMIxleLia(resStringId, subscription.primaryController?.recordData?.underlying, this)

    /**
     * A null manager is ignored. The dim background is added only when the BaseUIUtil check
     * passes, and showIfAbsent avoids stacking a second one.
     */
    fun show(manager: FragmentManager?) {
        if (manager != null) {
            if (BaseUIUtil.isNotHsbc()) {
                TwsFullScreenDimBackgroundDialogFragment.showIfAbsent(manager)
            }

            super.show(manager, TAG)

            // Set right after the show call, so isShowing reports true even before the fragment
            // can be found by tag.
            swapSheetShown = true
        }
    }

    fun updateAccountName() {
        privacyText?.apply {
            val defaultAccount = subscription.defaultAccount
            // Falls back to the empty account's display name when no account is set.
            val accountName = defaultAccount?.displayName() ?: Account.EMPTY.displayName()
            text = accountName
        }
    }

    /**
     * Both sets are told to show the account container, because the collapsed set comes from
     * another layout and would otherwise override the visibility set in onViewCreated. The
     * separator is shown only in the expanded set.
     */
    fun applyConstraints(animate: Boolean, expand: Boolean = false) {
        layout?.apply {
            // The delayed transition animates the switch between the two sets.
            if (animate) TransitionManager.beginDelayedTransition(this)

            if (showPrivacy) {
                val id = if (isFundSwap()) ViewIds.fund_account_container else ViewIds.account_container
                collapsedConstraints.setVisibility(id, View.VISIBLE)
                expandedConstraints.setVisibility(id, View.VISIBLE)
                expandedConstraints.setVisibility(ViewIds.account_separator, View.VISIBLE)
            }

            if (expand) expandedConstraints.applyTo(this)
            else collapsedConstraints.applyTo(this)
        }
    }

    /**
     * The account name is always shown in NORMAL privacy mode.
     */
    fun getPrivacyMode(): PrivacyDisplayMode = PrivacyDisplayMode.NORMAL

    companion object {
        private const val TAG = "ImpactSwapBottomSheetDialogFragment"

        /**
         * Shared by all instances: set in show(manager) and cleared in onDismiss.
         */
        private var swapSheetShown = false

        /**
         * Combines the static flag with a tag lookup, which covers both a sheet that is still
         * being committed and one restored by the fragment manager.
         */
        fun isShowing(manager: FragmentManager?): Boolean = swapSheetShown || manager?.findFragmentByTag(TAG) is SwapBottomSheetDialogFragment
        /**
         * A new sheet needs a manager that BaseFragmentLogic accepts and no sheet already showing.
         */
        fun canShow(manager: FragmentManager?): Boolean = BaseFragmentLogic.isManagerSafe(manager) && !isShowing(manager)

        @JvmStatic
        fun showWithIds(conidEx: String?, targetConidEx: String?, manager: FragmentManager?) {
            if (canShow(manager)) {
                val sheet = SwapBottomSheetDialogFragment()
                val bundle = Bundle()
                if (StringUtils.isNotEmpty(conidEx)) {
                    bundle.putString("atws.activity.conidExchange", conidEx)
                }
                if (StringUtils.isNotEmpty(targetConidEx)) {
                    bundle.putString("atws.activity.impact.preview.target_conidex", targetConidEx)
                }

                sheet.arguments = bundle
                sheet.show(manager)
            }
        }

        @JvmStatic
        fun showForMarketData(marketDataHolder: EventContract, manager: FragmentManager?) {
            if (canShow(manager)) {
                when {
                    PositionUtils.hasPositiveId(marketDataHolder) || SecurityType.isFundPosition(marketDataHolder) -> {
                        createWithContract(marketDataHolder.sourceType.conIdExchange(),
                                marketDataHolder.market).show(manager)
                    }
                    PositionUtils.hasNegativeId(marketDataHolder) -> {
                        SwapBottomSheetDialogFragment().show(manager)
                    }
                    else -> {
                        createWithTarget(marketDataHolder.sourceType.conIdExchange()).show(manager)
                    }
                }
            }
        }

        fun showNew(manager: FragmentManager?) {
            if (canShow(manager)) SwapBottomSheetDialogFragment().show(manager)
        }

        /**
         * The only builder that sets secType, so it alone can open a fund swap.
         */
        private fun createWithContract(conidEx: String?, secType: SecurityType): SwapBottomSheetDialogFragment {
            val frag = SwapBottomSheetDialogFragment()
            val bundle = Bundle()
            bundle.putString("atws.activity.conidExchange", conidEx)
            bundle.putString("atws.activity.secType", secType.code)
            frag.arguments = bundle
            return frag
        }

        /**
         * Preloads only the target; the source is left for the user to search.
         */
        private fun createWithTarget(targetConidEx: String?): SwapBottomSheetDialogFragment {
            val frag = SwapBottomSheetDialogFragment()
            val bundle = Bundle()
            bundle.putString("atws.activity.impact.preview.target_conidex", targetConidEx)
            frag.arguments = bundle
            return frag
        }
    }
}
