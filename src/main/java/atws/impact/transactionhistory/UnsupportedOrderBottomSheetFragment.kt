/*
 * Shows a bottom sheet about one order or trade that this screen cannot handle itself: it offers
 * to open the parent app and, while the order is still active, to cancel it. The factory packs an
 * order record into an ImpactTransaction under the argument key "impact.unsupported.order.data".
 * onViewCreated copies that transaction into a lazily created UnsupportedOrderSubscription and
 * fills the views from it. Order id, account and cancel checks read the subscription's model first
 * and fall back to the arguments. The footer logic is driven by the lifecycle callbacks, and
 * onSubscriptionChanged either adopts a matching child subscription of the parent or registers
 * this one.
 */
package atws.impact.transactionhistory

import resources.StringResources

import app.contracts.ComboContract

import app.contracts.ContractDescription2

import app.logging.StringUtils

import impact.trades.UnsupportedOrderSubscription

import contractdetails.bottomsheet.OrderRowHolder as DateFormats

import account.AllocationDataHolder

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentHost
import atws.activity.base.BaseFragmentLogic
import atws.activity.base.RequestCodeHost
import atws.app.R
import atws.impact.app.unsupported.ImpactBaseUnsupportedBottomSheetDialog
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.activity.base.FragmentState
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.activity.orders.ManualCancelController
import atws.shared.orders.OrderStatus
import atws.shared.ui.AlertDialogFragment
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import orders.OrderMessage2
import orders.OrderRecord
import orders.RawOrdersListener

class UnsupportedOrderBottomSheetFragment : TwsBottomSheetDialogFragment(), BaseFragmentHost, ManualCancelController.ManualCancelHost {

    /**
     * Both this key and the subscription are built lazily on first use, and onDestroy resets both
     * to null so a later call builds fresh ones.
     */
    private var subscriptionKey: SubscriptionKey? = null
    private var subscription: UnsupportedOrderSubscription? = null
    private lateinit var m_content: View
    private lateinit var m_title: TextView
    private lateinit var m_subtitle: TextView
    private lateinit var m_message: TextView
    private lateinit var m_openIBKRMobilePrimary: Button
    private lateinit var m_openIBKRMobileSecondary: Button
    private lateinit var m_cancelOrder: Button
    private val alertTag = "ALERT"
    /**
     * Built at construction time from this fragment and its lifecycle helper; every lifecycle
     * override below forwards one step to it.
     */
    private val footer = BaseFragmentLogic(this, lifecycleHelper as FragmentState)

    /**
     * Creates the subscription on the first call and returns the same instance until onDestroy, or
     * until onSubscriptionChanged replaces it with a child found on the parent.
     */
    override fun getSubscription(): UnsupportedOrderSubscription {
        if (subscription == null) {
            subscription = UnsupportedOrderSubscription(getSubscriptionKey())
        }
        return (subscription as UnsupportedOrderSubscription)
    }

    /**
     * Cached after the first call, so whether the key got the activity's subscription callbacks
     * depends on whether an activity was attached at that moment.
     */
    fun getSubscriptionKey(): SubscriptionKey {
        if (subscriptionKey == null) {
            val act = activity
            // Without an activity the key has no parent key
            subscriptionKey = if (act != null) {
                // The attached activity is cast to RequestCodeHost without a check, so it must
                // implement that interface.
                SubscriptionKey("ImpactSwapBottomSheetDialogFragment", (act as RequestCodeHost).subscriptionCallbacks)
            } else {
                SubscriptionKey("ImpactSwapBottomSheetDialogFragment")
            }
        }
        return (subscriptionKey!!)
    }

    fun showSwapDialog(manager: FragmentManager) {
        // Uses the same tag string as the subscription key, which the cancel callback later uses
        // to find the sheet in a child fragment manager.
        super.show(manager, "ImpactSwapBottomSheetDialogFragment")
    }

    override fun fragmentName() = "UnsupportedOrderBottomSheetFragment"

    override fun getFragment4(): Fragment {
        return this
    }

    override fun getActivity4(): BaseActivity? {
        return getActivity() as? BaseActivity
    }

    /**
     * Once a subscription exists, its model is read with !!, so it must already be set;
     * onViewCreated sets it right after creating the subscription.
     */
    override fun getOrderId(): Long? {
        subscription?.let { return it.transactionHistoryModel!!.recordId }
        return arguments?.getParcelable<ImpactTransaction>("impact.unsupported.order.data")?.recordId
    }

    /**
     * Gives the order's account, which the cancel click uses to look up the account through
     * AllocationDataHolder.
     */
    private fun getOrderDataKey(): String? {
        subscription?.let { return it.transactionHistoryModel!!.orderAccount }
        return arguments?.getParcelable<ImpactTransaction>("impact.unsupported.order.data")?.orderAccount
    }

    override fun getCancelAction(): Runnable? {
        return null
    }

    /**
     * Returns false when there is no subscription and no transaction in the arguments; otherwise
     * it is true only for a status that OrderStatus counts as active.
     */
    override fun canCancel(): Boolean {
        subscription?.let { return OrderStatus.isActive(it.transactionHistoryModel!!.status) }
        val orderData = arguments?.getParcelable<ImpactTransaction>("impact.unsupported.order.data") ?: return false
        return OrderStatus.isActive(orderData.status)
    }

    override fun getHostActivity(): FragmentActivity {
        return footer.hostActivity
    }

    override fun onDialogAction(dialogCode: Int, dialog: Dialog?, options: Bundle?): Boolean {
        return false
    }

    override fun getFooter(): BaseFragmentLogic {
        return footer
    }

    override fun findViewById(id: Int): View {
        return m_content.findViewById<View>(id)
    }

    override fun onRefresh() {
    }

    override fun onUpdate() {
    }

    override fun getDismissListener(): DialogInterface.OnDismissListener? {
        return null
    }

    /**
     * Attaches the footer's subscription as soon as a context exists; onDestroyView detaches it
     * again.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        footer.attachSubscription()
    }

    /**
     * Pauses the footer's subscription after the state has been saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        footer.pauseSubscription()
    }

    override fun onPause() {
        super.onPause()
        footer.hide()
    }

    override fun onResume() {
        super.onResume()
        footer.show()
    }

    override fun onStop() {
        super.onStop()
        footer.onShowHook()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        footer.detachSubscription()
    }

    override fun onDestroy() {
        super.onDestroy()
        subscriptionKey = null
        subscription = null
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Creates the subscription before the layout is inflated, so it exists before
        // onViewCreated assigns its model.
        getSubscription()
        m_content = inflater.inflate(R.layout.impact_unsupported_order_bottom_sheet, container, false)
        return m_content
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if the fragment was not built through create or the arguments lack the
        // transaction.
        val orderData = requireArguments().getParcelable<ImpactTransaction>("impact.unsupported.order.data")!!
        getSubscription().transactionHistoryModel = orderData
        m_title = m_content.findViewById(R.id.uo_title)
        m_subtitle = m_content.findViewById(R.id.uo_subtitle)
        m_message = m_content.findViewById(R.id.uo_message)
        m_openIBKRMobilePrimary = m_content.findViewById(R.id.uo_open_ibkr_primary)
        m_openIBKRMobileSecondary = m_content.findViewById(R.id.uo_open_ibkr_secondary)
        m_cancelOrder = m_content.findViewById(R.id.uo_cancel_order)
        m_title.text = orderData.impactPrimaryDescription
        m_subtitle.text = orderData.formatDateTime()
        // Example: an active status picks the order message, shows the cancel button and the
        // secondary open button; FILLED picks the trade message; any other status picks the
        // finished-order message and shows only the primary open button.
        val isOrder = OrderStatus.isActive(orderData.status)
        @StringRes
        val messageResId = when {
            isOrder                                     -> R.string.IMPACT_UNSUPPORTED_ORDER_MESSAGE
            orderData.status == OrderStatus.FILLED.id   -> R.string.IMPACT_UNSUPPORTED_TRADE_MESSAGE
            else                                        -> R.string.IMPACT_UNSUPPORTED_FINISHED_ORDER_MESSAGE
        }
        // The contract description built here is passed as the format argument of the chosen
        // message resource.
        val message = ContractDescription2.describeContractSimple(
            ComboContract(orderData.conidEx),
            orderData.secType,
            orderData.symbol,
            orderData.exchange,
            orderData.primaryExchange,
            orderData.currency,
            orderData.cancellable
        )
        m_message.text = StringResources.formatString(messageResId, message)
        m_openIBKRMobilePrimary.text = ImpactBaseUnsupportedBottomSheetDialog.getOpenParentProductLabel()
        // Both open buttons do the same thing and get the same label; they differ only in which
        // status shows them.
        m_openIBKRMobilePrimary.setOnClickListener {
            ImpactBaseUnsupportedBottomSheetDialog.openAtwsOrGooglePlay(activity)
            dismissAllowingStateLoss()
        }
        m_openIBKRMobileSecondary.text = ImpactBaseUnsupportedBottomSheetDialog.getOpenParentProductLabel()
        m_openIBKRMobileSecondary.setOnClickListener {
            ImpactBaseUnsupportedBottomSheetDialog.openAtwsOrGooglePlay(activity)
            dismissAllowingStateLoss()
        }
        m_cancelOrder.setOnClickListener {
            val currentActivity = getActivity()
            if (currentActivity != null) {
                // The cancel work runs only inside this callback, and v is the value the callback
                // receives.
                RoRwSwitchLogic.startWithCallback(currentActivity) { v ->
                    ManualCancelController(this).onCancelRequested(AllocationDataHolder.findAccount(getOrderDataKey()))
                    // While still attached, the sheet closes itself with state loss allowed, so
                    // the click also works after the state has been saved.
                    if (isAdded) {
                        dismissAllowingStateLoss()
                        return@startWithCallback
                    }
                    // Detached: close the sheet through the first fragment's child manager instead
                    val act = v as? FragmentActivity ?: return@startWithCallback
                    // Stops when the activity has no fragments, since the next line reads the
                    // first entry of that list.
                    if (act.supportFragmentManager.fragments.size <= 0) return@startWithCallback
                    val fragment = act.supportFragmentManager.fragments[0].childFragmentManager.findFragmentByTag("ImpactSwapBottomSheetDialogFragment") as BottomSheetDialogFragment?
                    fragment?.dismissAllowingStateLoss()
                }
            } else {
                getLogger().warning(" m_cancelOrder.clickListener can't cancel order. Activity is null")
            }
        }
        // Both open buttons also depend on shouldShowOpenAtwsButton, and the isOrder checks are
        // opposite, so at most one of them is visible.
        BaseUIUtil.setVisibleOrGone(m_openIBKRMobilePrimary, !isOrder && ImpactBaseUnsupportedBottomSheetDialog.shouldShowOpenAtwsButton())
        BaseUIUtil.setVisibleOrGone(m_openIBKRMobileSecondary, isOrder && ImpactBaseUnsupportedBottomSheetDialog.shouldShowOpenAtwsButton())
        // The cancel button is offered only while the status is active, which matches what
        // canCancel reports.
        BaseUIUtil.setVisibleOrGone(m_cancelOrder, isOrder)
    }

    /**
     * Handles the reply to a cancel request. In both branches an alert is shown only when an
     * activity is attached and the text is not empty, and dismiss() runs every time.
     */
    override fun getOrderDetails(): RawOrdersListener {
        return object : RawOrdersListener {
            override fun onData(orderMessage2: OrderMessage2?) {
                val currentActivity = getActivity()
                if (currentActivity != null) {
                    // The message text of the reply is what gets shown as the alert message.
                    if (StringUtils.isNotEmpty(orderMessage2?.messageText)) {
                        AlertDialogFragment.newInstance(
                            AlertDialogFragment.AlertDialogArgs()
                                .setMessage(orderMessage2?.messageText)
                                .setPositiveButtonText(StringResources.getString(R.string.OK))
                        ).show((getActivity() as AppCompatActivity).supportFragmentManager, alertTag)
                    }
                }
                dismiss()
            }

            /**
             * An empty or null error text still closes the sheet, just without an alert.
             */
            override fun onError(message: String?) {
                val currentActivity = getActivity()
                if (currentActivity != null) {
                    if (StringUtils.isNotEmpty(message)) {
                        AlertDialogFragment.newInstance(
                            AlertDialogFragment.AlertDialogArgs()
                                .setMessage(message)
                                .setPositiveButtonText(StringResources.getString(R.string.OK))
                        ).show((getActivity() as AppCompatActivity).supportFragmentManager, alertTag)
                    }
                }
                dismiss()
            }
        }
    }

    /**
     * When several children carry an equal key, the loop keeps the last one. The cast assumes a
     * child with this key is always an UnsupportedOrderSubscription.
     */
    override fun onSubscriptionChanged(parentSubscription: BaseSubscription) {
        val key = getSubscriptionKey()
        var subscription2: UnsupportedOrderSubscription? = null
        // Reuse a child subscription with our key, otherwise register our own
        for (t in parentSubscription.children()) {
            if (t.subscriptionKey() == key) {
                subscription2 = (t as UnsupportedOrderSubscription)
            }
        }
        if (subscription2 == null) {
            // No match, so this fragment's own subscription, created now if needed, is added under
            // the parent.
            parentSubscription.addChild(getSubscription())
        } else {
            subscription = subscription2
        }
    }

    companion object {
        @JvmStatic
        fun create(orderDataRecord: OrderRecord): UnsupportedOrderBottomSheetFragment {
            val fragment = UnsupportedOrderBottomSheetFragment()
            fragment.arguments = Bundle().apply {
                // The record key is converted with toLong(), and marketCode() is parsed with
                // ORDER_TIME_FORMAT into a time value; a value that does not fit either conversion
                // fails here, before the fragment is returned.
                putParcelable("impact.unsupported.order.data", ImpactTransaction.create(orderDataRecord.key().toLong(), orderDataRecord.conidExch(),
                    orderDataRecord.secType(), orderDataRecord.symbol(), orderDataRecord.tradeId(), orderDataRecord.filter(),
                    orderDataRecord.secondary(), orderDataRecord.account(), orderDataRecord.impactPrimaryDescription(),
                    DateFormats.ORDER_TIME_FORMAT.parse(orderDataRecord.marketCode()).time, orderDataRecord.orderStatus(),
                    orderDataRecord.isLocked())
                )
            }
            return (fragment)
        }
    }
}
