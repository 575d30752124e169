/*
 * Shows the result of a just-submitted order and the follow-up actions on it: a status icon, a
 * description, fill text, and the cancel, modify, protect, transaction-history,
 * recurring-investment and done buttons. Order data comes from an ImpactPostTradeSubscription
 * built from the arguments Bundle. updateOrderStatus turns its order details into text and button
 * visibility, and record updates drive the recurring-investment and protect-position rows. The
 * host DismissListener must be attached through attachHost, because it supplies the activity and
 * closes the screen. onViewReady assigns the lateinit views, so updateOrderStatus, showFailedState
 * and onRecordChanged must only run after it.
 */
package atws.impact.orders.posttrade

import account.Account
import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import atws.app.R
import atws.activity.base.BaseActivity
import atws.activity.customereffortscore.BaseCustomerEffortScoreBottomSheet
import atws.activity.orders.BasePostTradeExperienceFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.orders.ManualCancelController
import atws.shared.options.OptionTraderScreenEntryPoint
import atws.shared.orders.OrderStatus
import atws.shared.recurringinvestment.RecurringInvestmentManager
import atws.shared.util.BaseUIUtil
import common.BaseUtils
import control.Record
import app.orders.ui.ConfirmDialog
import localization.LocalizedStrings
import orders.OrderData
import orders.RawOrdersListener
import app.dialog2.DismissListener
import app.dialog2.ImpactPostTradeSubscription
import utils.CommonUtils2

class ImpactPostTradeExperienceFragment : BasePostTradeExperienceFragment<ImpactPostTradeSubscription>() {

    private lateinit var m_done: View
    private lateinit var m_orderStatusDescription: TextView
    private lateinit var m_orderDescription: TextView
    private lateinit var m_sizeAndFills: TextView
    private lateinit var m_cancelOrder: LinearLayout
    private lateinit var m_modifyOrder: LinearLayout
    /**
     * Nullable, unlike the other views, so updateProtectPositionVisibility does nothing until
     * onViewReady assigns it.
     */
    private var protectPositionLayout: LinearLayout? = null
    private lateinit var m_transactionHistory: LinearLayout
    private lateinit var m_recurringInvestment: View
    private lateinit var m_recurringInvestmentText: TextView
    private lateinit var m_recurringInvestmentNextOccurrence: TextView
    /**
     * Read from the arguments in onViewReady; when true, the modify button is hidden at setup and
     * on every updateOrderStatus.
     */
    private var openedFromSwapOrder = false
    /**
     * Set only through attachHost; every button handler goes through it, and a null host makes
     * them do nothing.
     */
    private var host: DismissListener? = null

    /**
     * Requires attachHost to have run with a host whose activity2 is a BaseActivity, otherwise the
     * cast throws.
     */
    override fun getActivity2(): BaseActivity = host?.activity2 as BaseActivity

    override fun getSubscriptionName() = "ImpactPostTradeExperienceFragment"

    /**
     * The first extra, when present, must be a Bundle or the cast throws; with no extras an empty
     * Bundle is used, and the key comes from createSubscriptionKey().
     */
    public override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): ImpactPostTradeSubscription =
            ImpactPostTradeSubscription(
                    createSubscriptionKey(),
                    if (extraData.isNotEmpty()) extraData[0] as Bundle else Bundle()
            )

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.impact_post_trade_experience_fragment, container, false)
    }

    override fun bindViews() {
        // The bottom sheet helper decides for itself whether to show; this only passes the id and
        // the child fragment manager.
        BaseCustomerEffortScoreBottomSheet.showIfNeeded("367669969", childFragmentManager)
    }

    /**
     * Marks the request FAILED first so that showFailedState, and any later updateOrderStatus
     * without data, keep the failed icon.
     */
    fun markOrderFailed() {
        subscribeState = OrderStatusRequest.FAILED
        showFailedState()
    }

    fun attachHost(host: DismissListener?) {
        this.host = host
    }

    /**
     * Maps the order's preview symbol onto the screen, e.g. a symbol equal to
     * OrderStatus.FILLED.id gives the FILLED icon, shows transaction history, hides modify and
     * leaves protect to the record check.
     */
    fun updateOrderStatus() {
        val subscription = subscription
        val orderDetails = subscription?.orderDetails
        // Without order data no text is touched: a FAILED request keeps its failed icon, and
        // anything else becomes SUBSCRIBED with a loading icon.
        if (subscription == null || orderDetails == null || !orderDetails.hasData()) {
            if (subscribeState == OrderStatusRequest.FAILED) {
                setIconStatus(OrderIconStatus.FAILED)
            } else {
                subscribeState = OrderStatusRequest.SUBSCRIBED
                setIconStatus(OrderIconStatus.LOADING)
            }
            return
        }
        subscribeState = OrderStatusRequest.SUCCEEDED
        val orderStatus = BaseUtils.toNotNullString(orderDetails.getPreviewSymbol())
        val fill = BaseUtils.isEqual(OrderStatus.FILLED.id, orderStatus)
        val cancel = BaseUtils.isEqual(OrderStatus.CANCELLED.id, orderStatus)
        // A PENDING_CANCEL status is grouped with CANCELLED, so both show the cancelled icon and
        // hide the modify button.
        val pendingCancel = cancel || BaseUtils.isEqual(OrderStatus.PENDING_CANCEL.id, orderStatus)

        val orderStatusIcon = when {
            pendingCancel -> OrderIconStatus.CANCELLED
            else -> OrderIconStatus.SUBMITTED
        }
        // A fill outranks every other status when choosing the icon.
        setIconStatus(if (fill) OrderIconStatus.FILLED else orderStatusIcon)
        val previewTextDescr = BaseUtils.toNotNullString(orderDetails.getPreviewText())
        // Server preview text is preferred; otherwise the raw status id is formatted into the
        // ORDER_HAS_STATUS string.
        if (BaseUtils.isNotNull(previewTextDescr)) {
            m_orderStatusDescription.text = previewTextDescr
        } else {
            m_orderStatusDescription.text = String.format(LocalizedStrings.getString(R.string.ORDER_HAS_STATUS), orderStatus)
        }
        // The firm code is preferred as the description, falling back to the order description
        // when it is null.
        var orderDesc = BaseUtils.notNull(orderDetails.getFirmCode())
        if (BaseUtils.isNull(orderDesc)) {
            orderDesc = BaseUtils.notNull(orderDetails.getDescription())
        }
        m_orderDescription.text = orderDesc
        m_sizeAndFills.text = BaseUtils.toNotNullString(orderDetails.getMarketPrice())
        showEventExchange(orderDetails)
        // show cancel button only while the order is pending
        m_cancelOrder.visibility = if (OrderStatus.isPending(orderStatus)) View.VISIBLE else View.GONE
        m_transactionHistory.visibility = if (fill) View.VISIBLE else View.GONE
        // hide modify order button if opened from swap order, or if the order is cancelled or filled
        m_modifyOrder.visibility = if (!openedFromSwapOrder && !pendingCancel && !fill && orderDetails.needsReview()) View.VISIBLE else View.GONE
        updateProtectPositionVisibility(subscription.record())
    }

    /**
     * A null layout is ignored. Otherwise the layout must contain ivPostTradeBtnIcon and
     * tvPostTradeBtnLabel, and a null tint or text colour attribute leaves that view's current
     * colour as it is.
     */
    fun setupButton(layout: LinearLayout?, @DrawableRes iconRes: Int, @AttrRes tintRes: Int? = null, @StringRes labelRes: Int, @AttrRes textColorRes: Int? = null) {
        layout?.let {
            val icon = it.findViewById<ImageView>(R.id.ivPostTradeBtnIcon)
            val label = it.findViewById<TextView>(R.id.tvPostTradeBtnLabel)
            it.contentDescription = LocalizedStrings.getString(labelRes) // Set button description to increase accessibility
            icon.setImageDrawable(AppCompatResources.getDrawable(it.context, iconRes))
            tintRes?.let { tint -> icon.imageTintList = BaseUIUtil.getColorStateListFromAttr(it.context, tint) }
            label.text = LocalizedStrings.getString(labelRes)
            textColorRes?.let { tint -> label.setTextColor(BaseUIUtil.getColorStateListFromAttr(it.context, tint)) }
        }
    }

    override fun getOrderDetails(): RawOrdersListener? = subscription as RawOrdersListener?

    override fun canCancel(): Boolean {
        // Cancel is allowed only when the subscription says so; each refusal logs the reason,
        // including the current status when there is a subscription.
        val subscription = subscription
        if (subscription != null) {
            if (subscription.isCancelAllowed()) {
                return true
            }
            val orderDetails = subscription.orderDetails
            CommonUtils2.logWarning("cancel is NOT allowed: orderStatus=${orderDetails?.getPreviewSymbol()}")
        } else {
            CommonUtils2.logWarning("cancel is NOT allowed: null subscription")
        }
        return false
    }

    override fun onBeforeCancel() {
        // Lets the subscription get ready before the base class sends the cancel.
        subscription?.prepareCancel()
    }

    /**
     * After the base handling, refreshes the recurring-investment row and re-checks the protect
     * button against the new record.
     */
    override fun onRecordUpdated(record: Record) {
        super.onRecordUpdated(record)
        onRecordChanged(record)
        updateProtectPositionVisibility(record)
    }

    /**
     * Runs when the confirmation dialog is accepted; the order's allocation name is cast to
     * Account for the cancel controller, and missing data only logs an error.
     */
    private fun cancelOrder() {
        val manualCancelController = ManualCancelController(this)
        val orderDetails = subscription?.orderDetails
        if (orderDetails != null && orderDetails.hasData()) {
            manualCancelController.onCancelRequested(orderDetails.getAllocationName() as Account)
        } else {
            CommonUtils2.logError("PostTradeExperienceFragment.cancelOrder failed: no activity or order data is missing")
        }
    }

    fun updateProtectPositionVisibility(record: Record) {
        val subscription = subscription
        val orderDetails: OrderData? = subscription?.orderDetails
        val orderStatus = BaseUtils.toNotNullString(orderDetails?.getPreviewSymbol())
        val fill = BaseUtils.isEqual(OrderStatus.FILLED.id, orderStatus)

        // Shown only for a filled order whose record passes the protective-collar entry point
        // check.
        protectPositionLayout?.visibility =
                if (fill && OptionTraderScreenEntryPoint.PROTECTIVE_COLLAR.shouldShow(record)) View.VISIBLE
                else View.GONE
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // The fragment arguments are handed to the subscription lookup before any view is bound.
        getSubscription(arguments)

        m_cancelOrder = view.findViewById(R.id.cancel_order)
        setupButton(m_cancelOrder, R.drawable.ic_impact_close_circled, R.attr.post_trade_cancel_color, R.string.CANCEL_ORDER, R.attr.post_trade_cancel_color)
        m_cancelOrder.setOnClickListener { onCancelClick(it) }

        openedFromSwapOrder = arguments?.getBoolean("atws.activity.impact.preview.opened_from_swap_order") ?: false
        m_modifyOrder = view.findViewById(R.id.modify_order)
        if (openedFromSwapOrder) { // hide modify if opened from a swap order
            m_modifyOrder.visibility = View.GONE
        } else {
            setupButton(m_modifyOrder, R.drawable.watchlist_edit, labelRes = R.string.MODIFY_ORDER)
            m_modifyOrder.setOnClickListener { onModifyClick(it) }
        }

        // requireViewById throws if the layout lacks protect_position, whereas the other lookups
        // use findViewById.
        protectPositionLayout = view.requireViewById<LinearLayout>(R.id.protect_position).apply {
            setupButton(this, R.drawable.ic_protective_collar_24dp, labelRes = R.string.PROTECT_POSITION)
            setOnClickListener { onProtectClick(it) }
        }

        m_transactionHistory = view.findViewById(R.id.transaction_history)
        setupButton(m_transactionHistory, R.drawable.ic_impact_orders_trades, labelRes = R.string.ORDER_MANAGEMENT_)
        m_transactionHistory.setOnClickListener { onTransactionHistoryClick(it) }

        m_recurringInvestment = view.findViewById(R.id.recurring_investment)
        m_recurringInvestmentText = view.findViewById(R.id.recurring_investment_text)
        m_recurringInvestmentNextOccurrence = view.findViewById(R.id.recurring_investment_next_occurrence)

        m_done = view.findViewById(R.id.done)
        m_done.setOnClickListener { onDoneClick(it) }

        m_orderStatusDescription = view.findViewById(R.id.order_status_description)
        m_orderDescription = view.findViewById(R.id.order_description)
        m_sizeAndFills = view.findViewById(R.id.order_fill_quantity)
    }

    /**
     * Re-applies the failed state on every resume, so a failure marked earlier stays on screen
     * after returning.
     */
    override fun onResumeGuarded() {
        super.onResumeGuarded()
        showFailedState()
    }

    // 12 is the cancel confirmation dialog
    fun onCancelClick(view: View) = showDialogById(12)

    /**
     * The host is dismissed before the order-edit intent is started; the false orderstatus_mode
     * extra opens the editor in edit mode rather than status mode.
     */
    fun onModifyClick(view: View) {
        host?.let {
            it.onDismiss()
            val intent = buildOrderIntent().putExtra("impact.orderedit.orderstatus_mode", false)
            it.activity2.startActivity(intent)
        }
    }

    /**
     * Protection is opened before the host dismisses this screen.
     */
    fun onProtectClick(view: View) {
        host?.let {
            openPositionProtect()
            it.onDismiss()
        }
    }

    fun onDoneClick(view: View) {
        host?.onDismiss()
    }

    /**
     * Does nothing when there is no host or the host has no activity.
     */
    fun onTransactionHistoryClick(view: View) {
        host?.let { listener ->
            listener.activity2?.let {
                it.startActivity(buildTransactionHistoryIntent())
            }
        }
    }

    fun onRecurringInvestmentClick(view: View) = createOrModifyRecurringInvestment()

    /**
     * Row visibility depends only on isRecurringInvestmentAllowed. Label, next date and click
     * handler are set only for a non-null record while the manager is available; an existing
     * investment for the record's conid gives RI_MANAGE and a visible next date, and none gives
     * RI_CREATE_V2.
     */
    override fun onRecordChanged(record: Record?) {
        val recurringInvestmentVisibility = isRecurringInvestmentAllowed(record)
        m_recurringInvestment.visibility = if (recurringInvestmentVisibility) View.VISIBLE else View.GONE
        if (record != null && !RecurringInvestmentManager.getInstance().isUnavailable()) {
            val nearestInvestment = RecurringInvestmentManager.getInstance().findNearestInvestment(record.conidEx().conid())
            m_recurringInvestmentText.text = LocalizedStrings.getString(
                    if (nearestInvestment == null) {
                        R.string.RI_CREATE_V2
                    } else {
                        R.string.RI_MANAGE
                    }
            )
            m_recurringInvestmentNextOccurrence.visibility = if (nearestInvestment == null) {
                View.GONE
            } else {
                View.VISIBLE
            }
            m_recurringInvestmentNextOccurrence.text = RecurringInvestmentManager.formatNextMaturityDate(nearestInvestment)
            m_recurringInvestment.setOnClickListener { onRecurringInvestmentClick(it) }
        }
    }

    /**
     * Shows the failed state when the order status request has failed.
     */
    private fun showFailedState() {
        // Does nothing unless the request is FAILED; then it replaces the status text with
        // ERR_ORDER_SUBMIT and hides the order rows and the cancel, modify and history buttons.
        if (subscribeState == OrderStatusRequest.FAILED) {
            setIconStatus(OrderIconStatus.FAILED)
            m_orderStatusDescription.setText(R.string.ERR_ORDER_SUBMIT)
            m_orderDescription.visibility = View.GONE
            m_sizeAndFills.visibility = View.GONE
            setEventExchangeVisible(false)
            m_cancelOrder.visibility = View.GONE
            m_modifyOrder.visibility = View.GONE
            m_transactionHistory.visibility = View.GONE
        }
    }

    /**
     * Dialog 12 is a ConfirmDialog whose confirm action runs cancelOrder; every other id goes to
     * the base class.
     */
    override fun createDialog(id: Int, extras: Bundle?, activity: Activity): Dialog? =
            if (id == 12) {
                ConfirmDialog(activity, 12) { cancelOrder() }
            } else {
                super.createDialog(id, extras, activity)
            }

    companion object {
        /**
         * Creates the fragment without arguments or host; callers must add them before use.
         */
        fun create(): ImpactPostTradeExperienceFragment = ImpactPostTradeExperienceFragment()
    }
}
