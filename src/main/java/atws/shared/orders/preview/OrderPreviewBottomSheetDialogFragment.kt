/*
 * Shows an order preview as a bottom sheet. The order is read from the argument Bundle into an
 * OrderPreviewSubscription, a preview is requested, and every section is redrawn from the
 * subscription's previewResult and impactResponse. The subscription is cached in a field. On first
 * use it is looked up by a key built from the contract and target ids, and created only if no
 * match is registered. Lifecycle callbacks go to FragmentLifecycleHelper, which attaches, shows,
 * hides, pauses and detaches the subscription. onViewCreated binds all views and then posts
 * refreshPreview, which updates the sections in a fixed order and picks the loading, preview or
 * error screen.
 */
package atws.shared.orders.preview

import atws.activity.base.BaseFragmentHost
import atws.activity.base.BaseFragmentLogic
import atws.activity.base.BaseActivity
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.orders.OrderDataParcelable
import atws.shared.activity.orders.OrderPreviewDetails
import atws.shared.activity.orders.BaseOrderFragment
import atws.shared.app.BaseTwsPlatform
import atws.shared.app.CounterMgr
import atws.shared.control.AEventSide
import atws.shared.orders.swap.SwapLegalDisclosuresBottomSheetFragment
import atws.shared.orders.swap.SwapOrderLinksView
import atws.shared.persistent.ConfigStorage
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.ui.component.LinkTextView
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils2
import atws.shared.util.OrderDisplayUtil
import atws.shared.util.PermissionsManager
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.contract.selection.ContractSelectedParcelable
import control.AppType
import control.Control
import control.Record
import control.TradeAction
import orderinfo.OrderDescriptor
import order.state.OrderPreviewSession as ImpactPreview
import messages.InvalidDataException
import app.nav.AppFacade
import orders.OrderKey
import orders.OrderRulesResponse
import app.resources.DimenRes
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import resources.StringResources
import app.logging.StringUtils
import utils.CommonUtils2
import utils.TwsFullScreenDimBackgroundDialogFragment

class OrderPreviewBottomSheetDialogFragment : TwsBottomSheetDialogFragment(), BaseFragmentHost {

    /**
     * Built during field initialization. The helper's constructor casts getModel2()'s result to
     * FragmentState, so creating this fragment throws if that result is null or another type.
     */
    private val lifecycleHelper: BaseFragmentLogic = FragmentLifecycleHelper(this, getModel2())
    /**
     * Read from the arguments in onCreate. It switches the submit label, the balances handling,
     * the swap links and the branch taken in openOrderAndDismiss.
     */
    private var openedFromSwapOrder = false
    /**
     * Chooses the exchange or swap submit label, and is passed to the swap links and to the legal
     * disclosures sheet.
     */
    private var isExchange = false
    /**
     * Created in onViewCreated only when the layout contains the exchange selector view, so every
     * use of it is null-safe.
     */
    private var previewController: ExchangeSelector? = null
    /**
     * Stored here because it may be set before the view exists. onViewCreated passes it to
     * previewController, and onDestroyView clears it there.
     */
    private var previewListener: ExchangeSelector.SelectionCallback? = null
    /**
     * Cached by createSubscriptionId, so the key is built at most once per fragment instance.
     */
    private var subscriptionKey: BaseSubscription.SubscriptionKey? = null
    /**
     * Null until subscription() first runs. refreshPreview reads this field directly, so a posted
     * refresh never creates a model.
     */
    private var orderPreviewModel: OrderPreviewSubscription? = null
    /**
     * Assigned in createContentView. findViewById and updateContentPadding read it, and they throw
     * UninitializedPropertyAccessException if called earlier.
     */
    private lateinit var content: View
    private lateinit var loadingScreen: View
    private lateinit var impactSection: OrderPreviewDetails
    /**
     * Nullable because the layout may lack the link. When it is null, the scroll view is not
     * looked up and the auto-scroll in refreshPreview is skipped.
     */
    private var disclosureLink: LinkTextView? = null
    private var scrollView: NestedScrollView? = null
    private lateinit var balancesDivider: View
    private lateinit var contractClarificationText: TextView
    private lateinit var costImpactNonTaxableRow: View
    private lateinit var costImpactButton: View
    private lateinit var nonTaxableContainer: View
    private lateinit var swapBalancesSection: View
    private lateinit var swapCurrentEquity: TextView
    private lateinit var swapCurrentMargin: TextView
    private lateinit var swapPostTradeEquity: TextView
    private lateinit var swapPostTradeMargin: TextView
    private lateinit var orderBalancesSection: View
    private lateinit var currentEquityWithLoan: TextView
    private lateinit var currentInitialMargin: TextView
    private lateinit var currentMaintenance: TextView
    private lateinit var postTradeEquityWithLoan: TextView
    private lateinit var postTradeInitialMargin: TextView
    private lateinit var postTradeMaintenance: TextView
    private lateinit var orderDetail: OrderPreviewDetailView
    private lateinit var orderClarification: TextView
    private lateinit var submitOrder: Button
    private lateinit var orderPreviewScreen: View
    private lateinit var previewErrorScreen: View
    private lateinit var previewErrorMessage: TextView
    private lateinit var closeButton: Button

    override fun getSubscription(): OrderPreviewSubscription = subscription()

    /**
     * Returns the cached model without locking when it is set. Otherwise, under a lock, it checks
     * the field again, then tries a subscription already registered under this key, and only then
     * builds a new one. The new one uses the record for the conidExchange argument and the
     * orderSide char. requireArguments throws when the fragment has no arguments.
     */
    fun subscription(): OrderPreviewSubscription {
        orderPreviewModel?.let { return it }
        return synchronized(this) {
            orderPreviewModel ?: (findExistingModel()
                ?: let {
                    val args = requireArguments()
                    val conidEx = args.getString("atws.activity.conidExchange")
                    // Bundle.getChar returns the zero char when the key is absent.
                    val side = args.getChar("atws.act.contractdetails.orderSide")
                    OrderPreviewSubscription(createSubscriptionId(), Control.getInstance().getRecord(conidEx), side, activity)
                }).also { orderPreviewModel = it }
        }
    }

    override fun getHostActivity(): FragmentActivity? {
        return lifecycleHelper.hostActivity
    }

    /**
     * The subscription is attached only after the base class has attached the fragment to its
     * context.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        lifecycleHelper.attachSubscription()
    }

    override fun getFooter(): BaseFragmentLogic {
        return lifecycleHelper
    }

    /**
     * subscription() is called first, so the model exists before its fields are filled. Each later
     * subscription() call returns the same cached instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        subscription()
        val args: Bundle? = arguments
        if (args != null) {
            this.openedFromSwapOrder = args.getBoolean("atws.activity.impact.preview.opened_from_swap_order", false)
            this.isExchange = args.getBoolean("atws.mfund.exchange.disclosure.isexchange", false)
            // The !! makes conidExchange a required argument. orderData and orderRules below are
            // required the same way.
            subscription().orderRef = args.getString("atws.activity.conidExchange")!!
            subscription().symbol = args.getString("atws.activity.symbol")
            subscription().previewSide = args.getChar("atws.act.contractdetails.orderSide")
            subscription().underlying = args.getString("atws.activity.impact.preview.target_conidex")
            subscription().flag = args.getBoolean("atws.act.contractdetails.orderClose", false)
            subscription().orderData = args.getParcelable<OrderDataParcelable>("atws.act.order.orderData")!!
            // On API 33 and later the typed getParcelable overload is used; older versions fall
            // back to the untyped one. The OrderKey snapshot is turned back into an
            // OrderRulesResponse.
            subscription().rulesResponse = OrderRulesResponse.fromSnapshot(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) args.getParcelable("atws.act.order.orderRules", OrderKey::class.java)!! else args.getParcelable<OrderKey>("atws.act.order.orderRules")!!)
            subscription().selectedContract = args.getParcelable<ContractSelectedParcelable>("atws.contractdetails.data")
            subscription().previewDataHolder = args.getParcelable<OrderDescriptor>("atws.activity.impact.preview.order_preview_header_params")
            subscription().orderNote = args.getString("atws.act.contractdetails.orderOrigin")

            // Any serializable value that is not an OrderStatePair, or a missing one, leaves
            // previewParams null.
            val tmp = args.getSerializable("atws.act.order.webDrivenExtras")
            subscription().previewParams = if (tmp is BaseOrderFragment.OrderStatePair) tmp else null
        }
    }

    /**
     * No dialog action is handled here; false is always returned.
     */
    override fun onDialogAction(dialogId: Int, dialog: Dialog?, bundle: Bundle?): Boolean {
        return false
    }

    /**
     * Maps the two known dialog ids to dialogs owned by the subscription. Any other id yields
     * null.
     */
    override fun createDialog(dialogId: Int, bundle: Bundle?, activity: Activity): Dialog? {
        return when (dialogId) {
            13 -> createOrderSubmitDialog()
            16 -> createConfirmDialog()
            else -> null
        }
    }

    /**
     * Picks the alternate or default title from the subscription. The cash-estimated note is
     * inflated into its stub only when that argument flag is true.
     */
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        content = inflater.inflate(LayoutIds.orderPreviewBottomSheet, container, false)
        content.findViewById<TextView>(ViewIds.previewTitle)?.setText(if (subscription().hasAlternateTitle()) StringIds.previewTitleAlternative else StringIds.previewTitleDefault)
        val args: Bundle? = arguments
        if (args != null && args.getBoolean("shared.activity.oe.cross.currency.available_cash_estimated")) {
            val stub = content.findViewById<ViewStub>(ViewIds.cashEstimatedStub)
            stub.layoutResource = LayoutIds.cashEstimatedNote
            stub.inflate()
        }
        return content
    }

    /**
     * Each lateinit view is bound here, and scheduleRefresh runs last, so the posted refresh finds
     * every view set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val disclosureLink = view.findViewById<LinkTextView>(ViewIds.disclosureLink)
        this.disclosureLink = disclosureLink
        // When trading is allowed, the disclosure is a spannable link whose pre-click action opens
        // the auto currency conversion FAQ. Otherwise it shows plain disclosure text with no click
        // action.
        if (disclosureLink != null) {
            if (OrderDisplayUtil.isTradingAllowed()) {
                disclosureLink.setText(BaseUIUtil.htmlToSpanned(StringResources.getString(StringIds.currencyConversionDisclosureLink)), TextView.BufferType.SPANNABLE)
                disclosureLink.setPreClickAction({ onCurrencyConvInfoClick() }, true)
            } else {
                disclosureLink.setText(BaseUIUtil.htmlToSpanned(StringResources.getString(StringIds.currencyConversionDisclosure)))
            }
            this.scrollView = content.findViewById<NestedScrollView>(ViewIds.previewScroll)
        }

        this.loadingScreen = view.findViewById<View>(ViewIds.loadingScreen)
        this.impactSection = OrderPreviewDetails(view, view.findViewById<View>(ViewIds.impactSection))
        this.contractClarificationText = view.findViewById<TextView>(ViewIds.contractClarificationText)
        this.costImpactNonTaxableRow = view.findViewById<View>(ViewIds.costImpactNonTaxableRow)
        this.costImpactButton = costImpactNonTaxableRow.findViewById<View>(ViewIds.costImpactButton)
        this.nonTaxableContainer = costImpactNonTaxableRow.findViewById<View>(ViewIds.nonTaxableContainer)
        this.submitOrder = view.findViewById<Button>(ViewIds.submitOrder)
        this.submitOrder.setOnClickListener { onSubmitClick(this, it) }
        val swapOrderLinks = view.findViewById<SwapOrderLinksView>(ViewIds.swapOrderLinks)
        // Swap links are bound and shown only for swap orders. For other orders they keep the
        // visibility set in the layout.
        if (this.openedFromSwapOrder) {
            swapOrderLinks.bind(isExchange, AppType.hsbc(), false) { onDisclosureClick(this, it) }
            swapOrderLinks.setVisibility(View.VISIBLE)
        }
        this.balancesDivider = view.findViewById(ViewIds.balancesDivider)
        this.swapBalancesSection = view.findViewById<View>(ViewIds.swapBalancesSection)
        this.swapCurrentEquity = this.swapBalancesSection.findViewById<TextView>(ViewIds.swapCurrentEquity)
        this.swapCurrentMargin = this.swapBalancesSection.findViewById<TextView>(ViewIds.swapCurrentMargin)
        this.swapPostTradeEquity = this.swapBalancesSection.findViewById<TextView>(ViewIds.swapPostTradeEquity)
        this.swapPostTradeMargin = this.swapBalancesSection.findViewById<TextView>(ViewIds.swapPostTradeMargin)
        this.orderBalancesSection = view.findViewById<View>(ViewIds.orderBalancesSection)
        this.currentEquityWithLoan = this.orderBalancesSection.findViewById<TextView>(ViewIds.currentEquityWithLoan)
        this.currentInitialMargin = this.orderBalancesSection.findViewById<TextView>(ViewIds.currentInitialMargin)
        this.currentMaintenance = this.orderBalancesSection.findViewById<TextView>(ViewIds.currentMaintenance)
        this.postTradeEquityWithLoan = this.orderBalancesSection.findViewById<TextView>(ViewIds.postTradeEquityWithLoan)
        this.postTradeInitialMargin = this.orderBalancesSection.findViewById<TextView>(ViewIds.postTradeInitialMargin)
        this.postTradeMaintenance = this.orderBalancesSection.findViewById<TextView>(ViewIds.postTradeMaintenance)
        this.orderPreviewScreen = view.findViewById<View>(ViewIds.orderPreviewScreen)
        this.orderDetail = view.findViewById<OrderPreviewDetailView>(ViewIds.orderDetail)
        this.orderClarification = view.findViewById<TextView>(ViewIds.orderClarification)
        // The selector is built only when its view exists. A listener stored earlier is applied
        // now, and side text is shown when the subscription has a record.
        if (view.findViewById<View>(ViewIds.exchangeSelector) != null) {
            this.previewController = ExchangeSelector(view)
            val listener = previewListener
            if (listener != null) {
                previewController!!.setCallback(listener)
            }
            subscription().record?.let {
                previewController?.showSideText(it)
            }
        }
        this.previewErrorScreen = view.findViewById<View>(ViewIds.previewErrorScreen)
        val tmp = this.previewErrorScreen.findViewById<TextView>(ViewIds.previewErrorMessage)
        // LinkMovementMethod lets the links in the error text, which updateErrors builds with
        // htmlToLinkedSpannable, respond to taps.
        tmp.movementMethod = LinkMovementMethod.getInstance()
        this.previewErrorMessage = tmp
        this.closeButton = this.previewErrorScreen.findViewById<Button>(ViewIds.closeButton)
        this.closeButton.setOnClickListener { onCloseClick(this, it) }
        scheduleRefresh()
    }

    /**
     * Blocks the tagged show so callers go through showWithDim or showNowWithDim. Those add the
     * dim background and use a fixed tag.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }

    /**
     * The full-screen dim fragment is added first, only when the BaseUIUtil app-type check passes.
     * The sheet is then shown asynchronously.
     */
    fun showWithDim(manager: FragmentManager) {
        if (BaseUIUtil.isNotHsbc()) {
            TwsFullScreenDimBackgroundDialogFragment.showIfAbsent(manager)
        }
        super.show(manager, "OrderPreviewBottomSheetDialogFragment")
    }

    /**
     * The same as showWithDim, but both fragments are committed right away through showNowIfAbsent
     * and showNow.
     */
    fun showNowWithDim(manager: FragmentManager) {
        if (BaseUIUtil.isNotHsbc()) {
            TwsFullScreenDimBackgroundDialogFragment.showNowIfAbsent(manager)
        }
        super.showNow(manager, "OrderPreviewBottomSheetDialogFragment")
    }

    /**
     * When loading is switched on while the subscription is running, a new preview request is
     * posted to run after the current message.
     */
    override fun setLoading(value: Boolean) {
        super.setLoading(value)
        if (value && subscription().isRunning) {
            BaseTwsPlatform.post { requestPreviewLater(this) }
        }
    }

    /**
     * Left empty; redraws come from scheduleRefresh instead.
     */
    override fun onRefresh() {
    }

    override fun getFragment4(): Fragment {
        return this
    }

    /**
     * onStop is forwarded to the helper's onShowHook, after the base class handles it.
     */
    override fun onStop() {
        super.onStop()
        lifecycleHelper.onShowHook()
    }

    /**
     * onResume and onPause map to the helper's show and hide, so the subscription follows the
     * fragment's visibility.
     */
    override fun onResume() {
        super.onResume()
        lifecycleHelper.show()
    }

    override fun onPause() {
        super.onPause()
        lifecycleHelper.hide()
    }

    /**
     * After the state is saved, the helper pauses the subscription.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        lifecycleHelper.pauseSubscription()
    }

    /**
     * The subscription is detached and the selector's callback cleared, so the listener is not
     * called once the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        lifecycleHelper.detachSubscription()
        previewController?.clearCallback()
    }

    /**
     * Dismisses the dim background fragment with state loss allowed, because this dismiss can run
     * after the state is saved.
     */
    override fun onDismiss(dialog: DialogInterface) {
        val fragment = parentFragmentManager.findFragmentByTag("TwsFullScreenDimBackgroundDialogFragment")
        (fragment as? TwsFullScreenDimBackgroundDialogFragment)?.dismissAllowingStateLoss()
        super.onDismiss(dialog)
    }

    override fun getSubscriptionName(): String {
        return "OrderPreviewBottomSheetDialogFragment"
    }

    /**
     * Returns the cached key if one exists. The id joins the class name, conidExchange and the
     * target conidex, which defaults to empty. For example, conidExchange "A" with no target gives
     * "OrderPreviewBottomSheetDialogFragment:A:". A missing conidExchange appears as "null" in the
     * id.
     */
    override fun createSubscriptionId(): BaseSubscription.SubscriptionKey {
        subscriptionKey?.let { return it }

        val conidEx = requireArguments().getString("atws.activity.conidExchange")
        val targetConidEx = requireArguments().getString("atws.activity.impact.preview.target_conidex", "")
        val id = "OrderPreviewBottomSheetDialogFragment:$conidEx:$targetConidEx"

        // The host activity must be a BaseActivity, otherwise the cast throws. With no
        // activity, the key carries only the id.
        val key = if (activity != null) {
            BaseSubscription.SubscriptionKey(id, (activity as BaseActivity).getSubscriptionCallbacks())
        } else {
            BaseSubscription.SubscriptionKey(id)
        }
        subscriptionKey = key
        return key
    }

    /**
     * The dialog object comes from the subscription, so it outlives this fragment's view.
     */
    fun createOrderSubmitDialog(): Dialog {
        return subscription().priceDialog
    }

    fun createConfirmDialog(): Dialog {
        return subscription().errorDialog
    }

    /**
     * The safe cast yields null when nothing is registered under the key or the match is another
     * subscription type.
     */
    fun findExistingModel(): OrderPreviewSubscription? {
        return AppFacade.getInstance().findSubscription(createSubscriptionId()) as? OrderPreviewSubscription
    }

    /**
     * Dismisses first, then writes the new order id, side, contract and selection into this
     * fragment's own argument Bundle and removes the close flag. For a swap opened in the impact
     * app, a new preview sheet is shown only if preview is supported. In other cases, when preview
     * is supported, the preview activity starts with those arguments and the host finishes.
     * Otherwise the order-submit counter is incremented and the host finishes.
     */
    fun openOrderAndDismiss(conId: String?, orderId: Long, side: Char) {
        dismiss()

        val args = requireArguments()
        args.putLong("atws.act.order.orderId", orderId)
        args.putChar("atws.act.contractdetails.orderSide", side)
        args.putString("atws.activity.conidExchange", conId)
        args.putParcelable("atws.contractdetails.data", subscription().selectedContract)
        args.remove("atws.act.contractdetails.orderClose")

        if (openedFromSwapOrder && AppType.impact()) {
            if (ConfigStorage.instance.isPreviewSupported) {
                AppFacade.getBottomSheetFactory().createOrderPreview(args).show(parentFragmentManager, "")
            }
        } else if (ConfigStorage.instance.isPreviewSupported) {
            val intent = Intent(context, AppFacade.getAlertIntents().getPreviewActivityClass())
            intent.putExtras(args)
            requireContext().startActivity(intent)
            activity?.finish()
        } else {
            CounterMgr.increment(CounterMgr.CounterType.ORDER_SUBMIT)
            activity?.finish()
        }
    }

    /**
     * The listener reaches previewController only in onViewCreated, so it must be set before the
     * view is created.
     */
    fun setPreviewListener(listener: ExchangeSelector.SelectionCallback?) {
        previewListener = listener
    }

    /**
     * Searches within the inflated content view rather than the dialog window.
     */
    override fun findViewById(id: Int): View? {
        return content.findViewById<View>(id)
    }

    /**
     * Posted rather than run directly, so the refresh happens on the platform's queue after the
     * current call returns.
     */
    fun scheduleRefresh() {
        BaseTwsPlatform.post { refreshPreview(this) }
    }

    /**
     * When a result exists, the selector shows it, selects the exchange the result resolves to and
     * updates the side and side text. Without a result, the selector container is hidden.
     */
    fun updatePreviewView() {
        val result = subscription().previewResult
        if (result != null) {
            previewController?.let { selector ->
                selector.showResult(result)
                result.resolveConidEx()?.let { selector.selectExchange(it) }
                selector.setSide(AEventSide.fromSide(subscription().record?.getSide()))
                subscription().record?.let { selector.showSideText(it) }
            }
        } else {
            previewController?.setContainerVisible(false)
        }
    }

    /**
     * Marks the subscription running before asking for storage permission. If
     * requestStoragePermissionsIfNeeded returns true, an error is logged and running stays set, so
     * a later setLoading(true) posts another request. Otherwise running is cleared and the preview
     * with cost report is requested.
     */
    fun requestOrderPreview() {
        subscription().setRunning(true)
        val fragmentActivity = activity as Activity
        if (PermissionsManager.requestStoragePermissionsIfNeeded(fragmentActivity)) {
            CommonUtils2.logError("BaseOrderEditFragment.requestOrderPreviewWithIbkrEuCostReport: no external storage permission")
        } else {
            subscription().setRunning(false)
            subscription().requestOrderPreviewWithEuCostReport(null)
        }
    }

    /**
     * Submits only when Control reports it is ready to trade. An InvalidDataException from
     * building or sending the order goes to the submit handler's reportFailure. When not ready,
     * nothing is sent and the subscription's pending flag is cleared.
     */
    private fun submitOrder() {
        if (Control.getInstance().isReadyToTrade()) {
            subscription().prepareSubmit()
            val submitHandler = subscription().createSubmitHandler()
            try {
                Control.getInstance().submitOrder(subscription().buildPreviewOrder(), submitHandler)
            } catch (x: InvalidDataException) {
                submitHandler.reportFailure(x.message)
            }
            return
        }
        subscription().pending.set(false)
    }

    /**
     * With no result, only the loading screen shows. A result that needs order selection shows the
     * preview screen and submit button and expands the bottom sheet. Any other result shows the
     * error screen.
     */
    private fun updateScreenState() {
        val result = subscription().previewResult
        if (result == null) {
            loadingScreen.visibility = View.VISIBLE
            previewErrorScreen.visibility = View.GONE
            orderPreviewScreen.visibility = View.GONE
            submitOrder.visibility = View.GONE
            return
        }

        loadingScreen.visibility = View.GONE
        if (result.needsOrderSelection()) {
            previewErrorScreen.visibility = View.GONE
            orderPreviewScreen.visibility = View.VISIBLE
            submitOrder.visibility = View.VISIBLE
            val dialog = getDialog()
            if (dialog is BottomSheetDialog) {
                dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
            return
        }

        previewErrorScreen.visibility = View.VISIBLE
        orderPreviewScreen.visibility = View.GONE
        submitOrder.visibility = View.GONE
    }

    /**
     * For normal orders, the label is chosen by whether the previewDataHolder side code maps to a
     * buy TradeAction, and the crypto clarification HTML is shown when present. Swap orders use
     * the exchange or swap label, bind a snapshot instead and always hide the clarification.
     */
    private fun updateSubmitSection() {
        if (!openedFromSwapOrder) {
            val side = subscription().previewDataHolder?.side?.let { it.getCode().toString() }
            submitOrder.setText(if (TradeAction.get(side).isBuy()) StringIds.submitBuy else StringIds.submitSell)
            orderDetail.bind(subscription())
            val description = subscription().impactResponse?.getOrderData()?.cryptoClarification
            if (description != null) {
                orderClarification.visibility = View.VISIBLE
                orderClarification.text = Html.fromHtml(description)
                return
            }
            orderClarification.visibility = View.GONE
            return
        }
        submitOrder.setText(if (isExchange) StringIds.submitExchange else StringIds.submitSwap)
        orderDetail.bindSnapshot(subscription())
        orderClarification.visibility = View.GONE
    }

    /**
     * Swap orders hide every balance view. For other orders, all three lists must be non-empty.
     * Index 0 fills the current values and index 2 the post-trade values. When any list is empty,
     * an error is logged and the balances are hidden, and a missing response also hides them.
     */
    private fun updateBalances() {
        val impactResponse = subscription().impactResponse
        if (impactResponse != null) {
            if (openedFromSwapOrder) {
                balancesDivider.visibility = View.GONE
                swapBalancesSection.visibility = View.GONE
                orderBalancesSection.visibility = View.GONE
                return
            }
            val equityList = impactResponse.getEquityList()
            val marginList = impactResponse.getMargin()
            val maintenanceList = impactResponse.getMaintenance()
            if (CommonUtils2.hasItems(equityList) && CommonUtils2.hasItems(marginList) && CommonUtils2.hasItems(maintenanceList)) {
                swapBalancesSection.visibility = View.GONE
                orderBalancesSection.visibility = View.VISIBLE
                currentEquityWithLoan.setText(equityList[0])
                currentInitialMargin.setText(marginList[0])
                currentMaintenance.setText(maintenanceList[0])
                postTradeEquityWithLoan.setText(equityList[2])
                postTradeInitialMargin.setText(marginList[2])
                postTradeMaintenance.setText(maintenanceList[2])
            } else {
                CommonUtils2.logError("Order preview arrived without Balances data.")
                hideBalances()
            }
        } else {
            hideBalances()
        }
    }

    private fun hideBalances() {
        balancesDivider.visibility = View.GONE
        orderBalancesSection.visibility = View.GONE
        swapBalancesSection.visibility = View.GONE
    }

    /**
     * Appends the errors to the list returned by getComments and joins the result with newlines.
     * For example, comments ["a"] and errors ["b"] give "a\nb". When both are empty, the default
     * error string is used. Without a response, the previous text stays.
     */
    private fun updateErrors() {
        var errorMessage: String
        val impactResponse = subscription().impactResponse
        if (impactResponse != null) {
            val messages = impactResponse.getComments()
            if (CommonUtils2.hasItems(impactResponse.errors())) {
                messages.addAll(impactResponse.errors())
            }
            if (CommonUtils2.hasItems(messages)) {
                errorMessage = messages.joinToString("\n")
            } else {
                errorMessage = StringResources.getString(StringIds.previewErrorDefault)
            }
            previewErrorMessage.text = BaseUIUtil.htmlToLinkedSpannable(errorMessage)
        }
    }

    /**
     * The top padding resource is applied only when the response carries no message; otherwise the
     * top padding is zero. The side and bottom padding are kept.
     */
    private fun updateContentPadding() {
        val impactResponse = subscription().impactResponse
        if (impactResponse != null) {
            val hasMessage = ImpactPreview.ImpactPreviewResponse.hasMessage(impactResponse)
            val tmp = content.findViewById<View>(ViewIds.previewContent)
            if (tmp != null) {
                tmp.setPadding(tmp.paddingLeft, if (!hasMessage) StringResources.getDimension(DimenRes.previewContentTopPadding) else 0, tmp.paddingRight, tmp.paddingBottom)
            }
        }
    }

    /**
     * The row is visible if either part is. For example, with a cost report and no tax-free swap,
     * the button and row show and the non-taxable container is gone. Click listeners are set only
     * on parts that become visible.
     */
    private fun updateCostImpact() {
        val hasCostReport = subscription().rulesResponse?.getRuleData()?.isCostReport == true
        if (hasCostReport) {
            costImpactButton.setOnClickListener { onCostImpactClick(this, it) }
        }
        BaseUIUtil.setVisibleOrGone(costImpactButton, hasCostReport)

        val swapTaxFree = subscription().impactResponse?.isFundSwapTaxFree == true
        if (swapTaxFree) {
            nonTaxableContainer.setOnClickListener { onNonTaxableClick(this, it) }
        }
        BaseUIUtil.setVisibleOrGone(nonTaxableContainer, swapTaxFree)

        BaseUIUtil.setVisibleOrGone(costImpactNonTaxableRow, swapTaxFree || hasCostReport)
    }

    /**
     * The note view is shown, and filled from HTML, only for a non-empty crypto note. Otherwise it
     * is gone.
     */
    private fun updateContractClarification() {
        val cryptoNote = subscription().impactResponse?.getCryptoNote()
        BaseUIUtil.setVisibleOrGone(contractClarificationText, StringUtils.isNotEmpty(cryptoNote))
        if (StringUtils.isNotEmpty(cryptoNote)) {
            contractClarificationText.setText(BaseUIUtil.htmlToSpanned(cryptoNote), TextView.BufferType.SPANNABLE)
        }
    }

    /**
     * The popup is anchored at the non-taxable container, with the order's symbol inserted into
     * the info string.
     */
    private fun showNonTaxableInfo() {
        BaseUIUtil.showPopupAtLocation(nonTaxableContainer, StringResources.format(StringIds.nonTaxableInfo, subscription().symbol))
    }

    companion object {

        @JvmStatic
        fun newInstance(bundle: Bundle): OrderPreviewBottomSheetDialogFragment {
            return OrderPreviewBottomSheetDialogFragment().apply {
                arguments = bundle
            }
        }

        /**
         * Fills the same keys that onCreate reads. It sets the swap flag, clears the close flag,
         * uses "SwapPositions" as the origin, and reduces the order rules to an OrderKey of
         * account id and timestamp. The header params and web-driven extras are not set, so
         * onCreate leaves them null.
         */
        fun createForSwap(
            conidEx: String,
            targetConidEx: String,
            symbol: String,
            orderData: OrderDataParcelable,
            orderRules: OrderRulesResponse,
            contractDetails: ContractSelectedParcelable,
            side: Char,
            isExchange: Boolean
        ): OrderPreviewBottomSheetDialogFragment {
            return OrderPreviewBottomSheetDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("atws.activity.conidExchange", conidEx)
                    putString("atws.activity.impact.preview.target_conidex", targetConidEx)
                    putString("atws.activity.symbol", symbol)
                    putBoolean("atws.act.contractdetails.orderClose", false)
                    putBoolean("atws.activity.impact.preview.opened_from_swap_order", true)
                    putBoolean("atws.mfund.exchange.disclosure.isexchange", isExchange)
                    putParcelable("atws.act.order.orderData", orderData)
                    putParcelable(
                        "atws.act.order.orderRules", OrderKey(
                            orderRules.getAccountId(),
                            orderRules.getTimestamp()
                        )
                    )
                    putParcelable("atws.contractdetails.data", contractDetails)
                    putChar("atws.act.contractdetails.orderSide", side)
                    putString("atws.act.contractdetails.orderOrigin", "SwapPositions")
                }
            }
        }

        /**
         * Order matters. dismissProgress runs first, and the preview screen's visibility is captured
         * before updateScreenState. This lets a change from hidden to VISIBLE be detected after
         * all sections are bound.
         */
        private fun refreshPreview(fragment: OrderPreviewBottomSheetDialogFragment) {
            // When the fragment has no model yet, the refresh is skipped and only a debug line is
            // logged.
            val fragmentModel = fragment.orderPreviewModel
            if (fragmentModel != null) {
                fragmentModel.dismissProgress()
                val previousScreenVis = fragment.orderPreviewScreen.visibility
                fragment.updateBalances()
                fragment.updateSubmitSection()
                fragment.updatePreviewView()
                fragment.updateContractClarification()
                fragment.updateCostImpact()
                // The impact section is bound from the response read through the field, so it
                // receives null when no response has arrived.
                fragment.impactSection.bind(fragment.orderPreviewModel?.impactResponse)
                fragment.updateErrors()
                fragment.updateScreenState()
                fragment.updateContentPadding()
                val tmp = fragment.disclosureLink
                if (tmp != null) {
                    // Scroll to the disclosure link once the preview screen becomes visible
                    if (previousScreenVis != fragment.orderPreviewScreen.visibility && fragment.orderPreviewScreen.visibility == View.VISIBLE) {
                        // The link's window position is taken now, and the scroll is posted 200 ms
                        // later with those same coordinates.
                        val linkCoords = IntArray(2)
                        tmp.getLocationInWindow(linkCoords)
                        BaseTwsPlatform.postDelayed({ scrollToPosition(fragment, linkCoords) }, 200)
                    }
                    return
                }
                return
            }
            CommonUtils2.logDebug("OrderPreviewBottomSheetDialogFragment.onOrderPreview:skipp since subscription is missing or destroyed")
        }

        /**
         * Does nothing when the layout has no scroll view.
         */
        private fun scrollToPosition(fragment: OrderPreviewBottomSheetDialogFragment, coords: IntArray) {
            fragment.scrollView?.scrollTo(coords[0], coords[1])
        }

        /**
         * Opens the FAQ entry for automatic currency conversion, titled with its string resource.
         */
        private fun onCurrencyConvInfoClick() {
            LinksUtils2.openFaqByTag("disclosure_auto_curr_conv", StringIds.autoCurrencyConversion)
        }

        /**
         * Runs the posted request from setLoading on the fragment that posted it.
         */
        private fun requestPreviewLater(fragment: OrderPreviewBottomSheetDialogFragment) {
            fragment.requestOrderPreview()
        }

        /**
         * The click and view arguments are unused; each handler only forwards to the fragment.
         */
        private fun onSubmitClick(fragment: OrderPreviewBottomSheetDialogFragment, view: View) {
            fragment.submitOrder()
        }

        /**
         * Opens the swap legal disclosures sheet in the parent fragment manager, for either
         * exchange or swap.
         */
        private fun onDisclosureClick(fragment: OrderPreviewBottomSheetDialogFragment, view: View) {
            SwapLegalDisclosuresBottomSheetFragment.show(fragment.parentFragmentManager, fragment.isExchange)
        }

        /**
         * Closing from the error screen dismisses the sheet, which also removes the dim background
         * in onDismiss.
         */
        private fun onCloseClick(fragment: OrderPreviewBottomSheetDialogFragment, view: View) {
            fragment.dismiss()
        }

        /**
         * The cost impact button re-runs requestOrderPreview, with the same permission check and
         * running flag.
         */
        private fun onCostImpactClick(fragment: OrderPreviewBottomSheetDialogFragment, view: View) {
            fragment.requestOrderPreview()
        }

        /**
         * Shows the tax-free swap explanation popup next to the container that was tapped.
         */
        private fun onNonTaxableClick(fragment: OrderPreviewBottomSheetDialogFragment, view: View) {
            fragment.showNonTaxableInfo()
        }
    }
}
