/*
 * Drives the order-entry section for staging a one-cancels-another group, using the
 * OcaGroupManager singleton as the shared store of staged orders, group type and parent order.
 * Section visibility comes from the order rules, the holder's security type and whether the screen
 * is in modify mode. Tapping an entry point runs promptOrStageOca, which checks the account, a
 * currency confirmation and allocation rules, records the parent order and then hands off through
 * activityLauncher. A returned result flagged as modified, or a change seen in the manager by
 * applyRecord, rebuilds the rows and footer and notifies listeners through notifyOcaModified.
 */
package atws.shared.activity.orders

import account.Account
import account.AllocationMethods
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentResultListener
import atws.activity.base.SharedBaseFragment
import atws.activity.orders.AttachedOrderType
import atws.activity.orders.oca.OneCancelsAnotherGroupType
import atws.shared.activity.orders.OrderDataParcelable.ParcelableContext
import atws.shared.app.BaseTwsPlatform
import atws.shared.persistent.OrderEntryIntro
import atws.shared.ui.StagedOcaOrderListFooterViewHolder
import atws.shared.util.ActivityRequestCodes
import atws.shared.util.BaseUIUtil
import app.contracts.SecurityType
import control.Control
import control.Record
import control.TradeAction
import app.activity.base.OrderDisplayUtils
import formatting.RecordTextFormatter
import app.logging.StringUtils
import messages.InvalidDataException
import app.nav.AppFacade
import oca.ClearPendingDialogAction
import app.oca.OcaGroupManager
import app.oca.OcaOrder
import orders.OrderItem
import orders.OrderRulesResponse
import orders.OrderStatusRecord
import app.dialog.PendingOcaOrderListFragmentParams
import app.resources.LayoutIds
import app.resources.ViewIds
import app.contract.selection.ContractSelectedParcelable
import utils.CommonUtils2
import utils.JsonUtils
import utils.OrderUiUtils
import utils.PrefixedLogger2
import utils.dialog.TwsDialogFragment
import utils.dialog.TwsDialogFragmentParams
import java.util.concurrent.atomic.AtomicBoolean

/**
 * holder may be null; most actions then return early, and getOrderRules2 falls back to the rules
 * last passed to applyOrderRules.
 */
class OneCancelsAnotherController(
    private val rowView: View,
    private val orderEditProvider: OrderActivityCallbacks,
    private val holder: BaseOrderEntryDataHolder?
) : BaseOrderHeader(rowView, orderEditProvider.getActivity()) {
    private val logger = PrefixedLogger2("OneCancelsAnotherController")
    /**
     * Filled by updateAllowedSecTypes and passed to AppFacade.requestPermissions in
     * promptOrStageOca; it stays null until the first rules update.
     */
    private var allowedOcaSecTypes: Array<String>? = null
    private var orderRules: OrderRulesResponse? = null
    /**
     * groupType and stagedOrders are snapshots of the manager taken at construction; applyRecord
     * compares them with the manager's current state to detect changes.
     */
    private var groupType: OneCancelsAnotherGroupType = OcaGroupManager.getInstance().stagedGroupType()
    private var stagedOrders: List<OcaOrder> = OcaGroupManager.getInstance().stagedOrders()
    /**
     * Set by onOrderStatusChanged; while it is true, updateAllowedSecTypes keeps ocaContainer
     * hidden.
     */
    private var isOcoOrder = false

    /**
     * Read from the provider on every access rather than cached.
     */
    private val selectedContract: ContractSelectedParcelable
        get() = orderEditProvider.selectedContract()

    private val quoteFormatter = RecordTextFormatter(rowView.context)
    private val badgeViews: List<View?> = listOf(rowView.findViewById<View>(ViewIds.ocaNewBadge))
    private val emptyStateView: View? = rowView.findViewById(ViewIds.ocaEmptyState)
    private val modifyButton: View? = rowView.findViewById(ViewIds.ocaModifyButton)
    private val addOrderButton: View? = rowView.findViewById(ViewIds.ocaAddOrderButton)
    private val contentGroup = rowView.findViewById<ViewGroup>(ViewIds.ocaContent)
    private val ordersContainer = rowView.findViewById<ViewGroup>(ViewIds.ocaOrdersContainer)
    private val ocaSectionGroup = rowView.findViewById<ViewGroup>(ViewIds.ocaSection)
    private val footerHolder = StagedOcaOrderListFooterViewHolder(rowView.findViewById(ViewIds.ocaFooter))
    private val pendingListContainer: FrameLayout = rowView.findViewById(ViewIds.ocaPendingListContainer)
    private val ocaContainer: ViewGroup = rowView.findViewById(ViewIds.ocaContainer)

    /**
     * Acts only on result code 1 for the currency dialog's key, matched case-insensitively; it
     * reruns staging without the currency check so the dialog just confirmed is not shown again.
     * It receives nothing until registerResultListener is called.
     */
    private val resultListener: FragmentResultListener = FragmentResultListener { requestKey, result ->
        if (result.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE") == 1 &&
            CommonUtils2.equalsIgnoreCase("YOUR_ORDER_QUANTITY_CURRENTLY_CURRENCY_MUST_BE_SHARES", requestKey)
        ) {
            promptOrStageOca(false)
        }
    }

    /**
     * Only OCA_ORDERS_RESULT results whose extras carry the modified flag set to true lead to
     * notifyOcaModified, and that call is posted to the UI thread.
     */
    private val activityLauncher = orderEditProvider.registerForActivityResult(ActivityResultCallback<ActivityResult> { result ->
        if (result.resultCode == ActivityRequestCodes.OCA_ORDERS_RESULT) {
            BaseTwsPlatform.runOnUiThread {
                val data = result.data
                if (data != null && data.extras?.getBoolean("atws.act.order.orderData.oca.wasModified") == true) {
                    notifyOcaModified()
                }
            }
        }
    })

    override fun isActive(): Boolean =
        !orderEditProvider.isModifyMode() && OcaGroupManager.getInstance().stagedOrders().isNotEmpty()

    /**
     * Null when the provider is not an OrderEntryDelegate, and then the dialogs in
     * promptOrStageOca and onOrderStatusChanged are skipped.
     */
    val hostFragment: SharedBaseFragment<*>?
        get() = (orderEditProvider as? OrderEntryDelegate)?.fragment

    val ocaOrderView: BaseOrderFragment?
        get() = (holder?.host2 as? OrderEntryDelegate)?.orderHost

    val groupTypeCodeName: String
        get() = OcaGroupManager.getInstance().stagedGroupType().codeName()

    val stagedOrderRequests: List<OrderItem>
        get() = OcaGroupManager.getInstance().stagedOrders().map(OcaOrder::getOrder)

    /**
     * JvmName gives Java callers hasStagedOrders(); the value reads the local snapshot, so it lags
     * the manager until applyRecord refreshes it.
     */
    @get:JvmName("hasStagedOrders")
    val hasStagedOrders: Boolean
        get() = !stagedOrders.isEmpty()

    /**
     * Outside modify mode, staged orders belonging to another staging key are dropped, and both
     * containers start hidden until rules or order status decide.
     */
    init {
        if (!orderEditProvider.isModifyMode()) {
            OcaGroupManager.getInstance().resetIfDifferent(orderEditProvider.stagingKey())
        }
        ocaContainer.visibility = View.GONE
        pendingListContainer.visibility = View.GONE
        emptyStateView?.setOnClickListener { promptOrStageOca(true) }
        modifyButton?.setOnClickListener { promptOrStageOca(true) }
        addOrderButton?.setOnClickListener { orderEditProvider.addOrder() }
        rowView.findViewById<View>(ViewIds.ocaButton)?.setOnClickListener { promptOrStageOca(true) }
        rebuildStagedOrderRows()
        footerHolder.bind(StagedOcaOrderListFooterViewHolder.StagedOcaOrderListFooterViewHolderBindParams(OcaGroupManager.getInstance().stagedGroupType()))
    }

    /**
     * The record argument is ignored. The list is compared with equals and the group type by
     * identity, and rows, footer and listeners are refreshed only when one of them has changed.
     */
    override fun applyRecord(record: Any?) {
        onUpdate()
        val latestOrders = OcaGroupManager.getInstance().stagedOrders()
        val latestGroupType = OcaGroupManager.getInstance().stagedGroupType()
        if (stagedOrders != latestOrders || groupType !== latestGroupType) {
            stagedOrders = latestOrders
            rebuildStagedOrderRows()
            groupType = latestGroupType
            footerHolder.bind(StagedOcaOrderListFooterViewHolder.StagedOcaOrderListFooterViewHolderBindParams(OcaGroupManager.getInstance().stagedGroupType()))
            notifyOcaModified()
        }
    }

    /**
     * Rules first, so section visibility is current before the intro badge is toggled.
     */
    override fun onUpdate() {
        applyOrderRules(getOrderRules2())
        for (badgeView in badgeViews) {
            BaseUIUtil.setVisibleOrGone(badgeView, OrderEntryIntro.OCA.badgeCanBeShown())
        }
    }

    fun applyOrderRules(response: OrderRulesResponse?) {
        orderRules = response
        updateAllowedSecTypes(response)
        updateSectionVisibility(OcaGroupManager.getInstance().stagedOrders().isNotEmpty())
    }

    /**
     * With visible true the content and section show and the empty state hides. The modify
     * button's final state comes from the second call on it: shown only when read-only and not
     * submitting.
     */
    fun updateSectionVisibility(visible: Boolean) {
        BaseUIUtil.setVisibleOrGone(emptyStateView, !visible)
        BaseUIUtil.setVisibleOrGone(contentGroup, visible)
        val readOnly = holder?.isReadOnly ?: false
        BaseUIUtil.setVisibleOrGone(addOrderButton, readOnly)
        BaseUIUtil.setVisibleOrGone(modifyButton, readOnly)
        BaseUIUtil.setVisibleOrGone(modifyButton, readOnly && holder?.isSubmitting != true)
        BaseUIUtil.setVisibleOrGone(ocaSectionGroup, visible)
    }

    fun registerResultListener(fragment: Fragment?) {
        if (fragment != null) {
            fragment.childFragmentManager
                .setFragmentResultListener("YOUR_ORDER_QUANTITY_CURRENTLY_CURRENCY_MUST_BE_SHARES", fragment, resultListener)
        }
    }

    /**
     * Checks run in order: restricted account, currency confirmation (only when checkCurrency is
     * true and the order is editable), allocation, then staging. When findOrShow returns a dialog,
     * staging stops, and the dialog's confirmation comes back through resultListener with
     * checkCurrency false.
     */
    fun promptOrStageOca(checkCurrency: Boolean) {
        val currentHolder = holder ?: return
        if (Account.isRestricted(currentHolder.accountModel)) {
            orderEditProvider.onRestrictedAccount()
            return
        }
        if (checkCurrency && currentHolder.isOrderEditable) {
            val host = hostFragment
            if (host != null && TwsDialogFragment.findOrShow(
                    host.childFragmentManager,
                    TwsDialogFragmentParams.FACTORY.createSuppressibleConfirmDialog(),
                    "YOUR_ORDER_QUANTITY_CURRENTLY_CURRENCY_MUST_BE_SHARES"
                ) != null
            ) {
                return
            }
        }
        // The holder must be an OrderEntryDataHolder here, or the cast throws.
        if (!(currentHolder as OrderEntryDataHolder).isAllocationAllowed) {
            if (currentHolder.allocationMethod() == AllocationMethods.PctChange) {
                val host = hostFragment
                val fragmentManager = host?.childFragmentManager
                // Skips showing the percent-change dialog when its tag is already present, so a
                // second copy is not stacked.
                if (fragmentManager == null || fragmentManager.findFragmentByTag("ALLOCATION_PCT_CHANGE_VALUE_INCORRECT") != null) {
                    return
                }
                TwsDialogFragment.newInstance(TwsDialogFragmentParams.FACTORY.createConfirmDialog())
                    .show(fragmentManager, "ALLOCATION_PCT_CHANGE_VALUE_INCORRECT")
            }
            // A disallowed allocation always ends staging, whether or not a dialog was shown.
            return
        }

        // The intro is closed and its badge hidden even if the activity check below then returns.
        OrderEntryIntro.OCA.apply { close(); hideNewBadge() }
        val boundActivity = orderEditProvider.getActivity() ?: return
        // The parent is recorded only when the holder can produce its saved-state parcel; only
        // then are permissions requested with the allowed types.
        if (currentHolder.createParcelable(ParcelableContext.SAVE_STATE) != null) {
            OcaGroupManager.getInstance().setParent(createPlainParentOrder(currentHolder))
            AppFacade.requestPermissions(boundActivity, activityLauncher, allowedOcaSecTypes)
        }
    }

    /**
     * Does nothing without a holder or when the saved-state parcel is null.
     */
    fun stageOrderRequest(createOrderRequest: OrderItem) {
        val currentHolder = holder ?: return
        val orderData = currentHolder.createParcelable(ParcelableContext.SAVE_STATE) ?: return
        OcaGroupManager.getInstance().addOrder(
            OcaOrder.create(orderEditProvider.stagingKey(), buildRecordSource(), selectedContract, orderData, createOrderRequest)
        )
    }

    /**
     * Updates both the parcel data, as strings, and the order item with its first buy and sell
     * child; for example value 'A' with amount 10.0 reaches the parcel as "A" and "10.0", and
     * nulls pass through as null.
     */
    fun applyParamToStagedOrders(param: String, value: Char?, amount: Double?) {
        for (ocaOrder in OcaGroupManager.getInstance().stagedOrders()) {
            val orderData = ocaOrder.orderData
            orderData.updateAccount(param, value?.toString(), amount?.toString())
            val orderItem = ocaOrder.order
            orderItem.updateAccount(param, value, amount)
            orderItem.findFirstBuyChild()?.updateAccount(param, value, amount)
            orderItem.findFirstSellChild()?.updateAccount(param, value, amount)
        }
    }

    /**
     * When the flag is set, the four default keys are used whatever the rules say. Otherwise the
     * parsed restriction list is used, or an empty list when there are no raw rules, parsing fails
     * or no restriction is present. For example, rules restricting to ["STK"] with the flag clear
     * give allowed types ["STK"].
     */
    fun updateAllowedSecTypes(orderRules: OrderRulesResponse?) {
        val ocaSecTypes = orderRules?.rawRules?.let {
            JsonUtils.fromJsonOrNull(it, ClearPendingDialogAction::class.java)
        }?.let { ok ->
            if (allSecTypesFlag.get()) defaultSecTypeKeys else ok.restriction()?.secTypeRestrictionList ?: emptyList<String>()
        } ?: if (allSecTypesFlag.get()) defaultSecTypeKeys else emptyList<String>()

        allowedOcaSecTypes = ocaSecTypes.toTypedArray()
        val currentHolder = holder
        var canBeShown = false
        var ocaAllowed = false
        if (currentHolder != null && !orderEditProvider.isModifyMode()) {
            val secType = currentHolder.getSecurityType()
            // Codes are mapped to SecurityType before comparison, so the holder's type must match
            // a mapped entry.
            val secTypeAllowed = ocaSecTypes.map { code -> SecurityType.fromCode(code) }.contains(secType)
            if (ocaSecTypes.isNotEmpty() && logger.isDebugEnabled()) {
                logger.debug(".checkOneCancelsAnotherVisibility secType: $secType, allowed ocaSecTypes: $ocaSecTypes, canBeShown: $secTypeAllowed")
            }
            // OCA needs a new order (not yet placed) of an allowed type. Holders with algo support
            // still report ocaAllowed to onOrderStatusChanged, but the section stays hidden.
            if (secTypeAllowed && !currentHolder.hasValidOrder()) {
                ocaAllowed = true
                canBeShown = !currentHolder.supportsAlgoOrders()
            }
        }
        // Visible only when OCA can be shown and the loaded order is not part of an OCO group.
        ocaContainer.visibility = if (canBeShown && !isOcoOrder) View.VISIBLE else View.GONE
        // The holder is told true whenever OCA is allowed, even when algo support keeps the
        // section hidden.
        currentHolder?.onOrderStatusChanged(canBeShown || ocaAllowed)
    }

    fun buildRecordSource(): ContractSelectedParcelable = ContractSelectedParcelable.fromRecord(orderEditProvider.record())

    /**
     * Built when staging starts, with flags (true, false, false, false); the stop variant below
     * uses (true, true, true, false) and replaces the parent at submit time.
     */
    fun createPlainParentOrder(currentHolder: BaseOrderEntryDataHolder): OcaOrder {
        val orderRequest = orderEditProvider.buildOrderRequest(OrderFlags(true, false, false, false))
        return OcaOrder.createParent(orderEditProvider.stagingKey(), buildRecordSource(), currentHolder.createParcelable(ParcelableContext.SAVE_STATE), orderRequest)
    }

    fun createStopParentOrder(currentHolder: BaseOrderEntryDataHolder): OcaOrder {
        val orderRequest = orderEditProvider.buildOrderRequest(OrderFlags(true, true, true, false))
        return OcaOrder.createParent(orderEditProvider.stagingKey(), buildRecordSource(), currentHolder.createParcelable(ParcelableContext.SAVE_STATE), orderRequest)
    }

    /**
     * For example, ocaGroupId "oco-12" with a host and an order id shows the pending list inside
     * pendingListContainer and hides ocaContainer. A non-OCO status calls showDialog with the list
     * tag and hides the container. Without a host fragment manager, the container is hidden.
     */
    fun onOrderStatusChanged(orderStatusRecord: OrderStatusRecord) {
        val ocaGroupId = orderStatusRecord.ocaGroupId
        isOcoOrder = ocaGroupId != null && ocaGroupId.contains("oco-")
        val manager = hostFragment?.childFragmentManager
        var shouldShowPendingList = manager != null
        if (shouldShowPendingList) {
            if (isOcoOrder) {
                // Cannot fail, because isOcoOrder is true only when ocaGroupId is non-null.
                val requiredOcoGroupId = requireNotNull(ocaGroupId)
                val orderId = ocaOrderView?.orderId
                if (orderId != null) {
                    AppFacade.getUserSettingsStore().showDialogForResult(
                        manager,
                        PendingOcaOrderListFragmentParams(requiredOcoGroupId, orderId, orderStatusRecord.account()),
                        "PENDING_OCA_ORDER_LIST_FRAGMENT_TAG",
                        ViewIds.ocaPendingListContainer
                    )
                }
            } else {
                AppFacade.getUserSettingsStore().showDialog(manager, "PENDING_OCA_ORDER_LIST_FRAGMENT_TAG")
                shouldShowPendingList = false
            }
        }
        pendingListContainer.visibility = if (shouldShowPendingList) View.VISIBLE else View.GONE
        if (shouldShowPendingList) {
            ocaContainer.visibility = View.GONE
        }
    }

    /**
     * applyRecord runs afterwards so the snapshot, rows and footer pick up the emptied manager and
     * listeners are notified.
     */
    fun clearStagedOrders() {
        OcaGroupManager.getInstance().reset()
        applyRecord(null)
    }

    /**
     * Only the OCA group fields are cleared; the staged orders themselves stay in the manager.
     */
    fun clearStagedOrderFields() {
        for (ocaOrder in OcaGroupManager.getInstance().stagedOrders()) {
            ocaOrder.orderData?.setOcaGroup(null)
            ocaOrder.order?.setOcaGroup(null)
        }
    }

    /**
     * Only the stop parent is replaced; an InvalidDataException is reported through the provider
     * rather than thrown.
     */
    fun submitStagedOrder() {
        val currentHolder = holder ?: return
        if (hasStagedOrders && !orderEditProvider.isModifyMode()) {
            try {
                OcaGroupManager.getInstance().updateParent(createStopParentOrder(currentHolder))
            } catch (error: InvalidDataException) {
                orderEditProvider.showError(error.message)
            }
        }
    }

    /**
     * Builds from the local snapshot, not the manager. Rows are inflated without a parent and
     * appended in order; with three orders, rows 0 and 1 show a separator and row 2 hides it.
     */
    fun rebuildStagedOrderRows() {
        ordersContainer.removeAllViews()
        val context = ordersContainer.context
        val inflater = LayoutInflater.from(context)
        for (i in stagedOrders.indices) {
            val ocaOrder = stagedOrders[i]
            val rowView = inflater.inflate(LayoutIds.stagedOcaOrderRow, null)
            val symbolView = rowView?.findViewById<TextView>(ViewIds.stagedOrderSymbol)
            // The quote record is looked up by the primary quote's symbol name to build the symbol
            // label and its secondary text.
            val record: Record = Control.getInstance().getRecord(ocaOrder.primaryQuote.symbolName)
            symbolView?.text = quoteFormatter.format(OrderUiUtils.helper.getDisplayNameOrFallback(record), BaseUIUtil.getRecordSecondaryText(context, record))
            rowView?.findViewById<TextView>(ViewIds.stagedOrderDescription)?.text =
                OrderUiUtils.helper.highlightMatches(context, ocaOrder.submitId, TradeAction.fromCode(ocaOrder.order.prefix))
            val fillIdView = rowView?.findViewById<TextView>(ViewIds.stagedOrderFillId)
            fillIdView?.visibility = if (StringUtils.isNotEmpty(ocaOrder.fillId)) View.VISIBLE else View.GONE
            fillIdView?.text = ocaOrder.fillId
            OrderDisplayUtils.setAttachedOrderText(
                rowView?.findViewById(ViewIds.stagedOrderProfitTaker),
                ocaOrder.cancelId,
                ocaOrder.order.findFirstBuyChild(),
                AttachedOrderType.PROFIT_TAKER
            )
            OrderDisplayUtils.setBulletText(rowView?.findViewById(ViewIds.stagedOrderProfitTakerBullet), ocaOrder.modifyId)
            OrderDisplayUtils.setAttachedOrderText(
                rowView?.findViewById(ViewIds.stagedOrderStopLoss),
                ocaOrder.stateId,
                ocaOrder.order.findFirstSellChild(),
                AttachedOrderType.STOP_LOSS
            )
            OrderDisplayUtils.setBulletText(rowView?.findViewById(ViewIds.stagedOrderStopLossBullet), ocaOrder.statusId)
            rowView?.findViewById<View>(ViewIds.stagedOrderSeparator)?.visibility =
                if (i >= stagedOrders.size - 1) View.GONE else View.VISIBLE
            ordersContainer.addView(rowView)
        }
    }

    /**
     * Notifies the header listener first, then the provider.
     */
    fun notifyOcaModified() {
        getListener().onChange(this, true)
        orderEditProvider.onOcaChanged()
    }

    /**
     * Rules held by the holder take precedence over the last response passed to applyOrderRules.
     */
    fun getOrderRules2(): OrderRulesResponse? {
        val currentHolder = holder
        return if (currentHolder != null) currentHolder.orderRules else orderRules
    }

    /**
     * The flag lives in the companion, so every controller instance shares it;
     * sharedAllSecTypesFlag exposes it to Java as a static getter.
     */
    companion object {
        // When set, OCA is offered for the default security types regardless of the order rules.
        private val allSecTypesFlag = AtomicBoolean()

        @JvmStatic
        val sharedAllSecTypesFlag: AtomicBoolean
            get() = allSecTypesFlag

        /**
         * The fixed list offered whenever the shared flag is set.
         */
        private val defaultSecTypeKeys: List<String> = listOf(
            SecurityType.STOCK.key(),
            SecurityType.FUTURE.key(),
            SecurityType.OPTION.key(),
            SecurityType.FUTURES_OPTION.key()
        )
    }
}
