/*
 * Builds the order request for an order preview shown in a bottom sheet, and passes preview
 * outcomes back to that sheet. The constructor sets up an OrderFormBuilder with the source record,
 * the side and the callbacks from createCallbacks, then wraps it in a BaseOrderSubscriptionLogic
 * whose preview results go to orderContext. Both createOrderRequest and the callbacks'
 * createRequest go through buildPreviewOrder. That method builds a swap order when underlying is
 * non-empty and a plain order otherwise. Preview results are stored before the sheet is asked to
 * refresh. A preview success opens the order through the sheet in a deferred action that receives
 * an activity.
 */
package atws.shared.orders.preview

import android.app.Activity
import android.view.View
import androidx.fragment.app.FragmentActivity
import atws.shared.activity.base.StateBoundSubscription.DeferredState as ActivityListener
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.orders.BaseOrderFragment
import atws.shared.activity.orders.BaseOrderSubscriptionLogic
import atws.shared.activity.orders.OrderActivityCallbacks
import atws.shared.activity.orders.OrderDataParcelable
import atws.shared.activity.orders.OrderEntryCallbacks2
import atws.shared.activity.orders.OrderFlags
import atws.shared.activity.orders.OrderFormBuilder
import atws.shared.activity.orders.OrderSubscription
import account.Account
import control.Control
import control.Record
import orderinfo.OrderDescriptor
import orders.OrderItem
import orders.OrderRulesResponse
import order.state.OrderPreviewSession as OrderImpact
import order.state.OrderPreviewState
import app.contract.selection.ContractSelectedParcelable
import app.logging.StringUtils
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The record and side parameters are used only to seed the form builder in init. The activity
 * parameter is captured by the callbacks and takes precedence over hostActivity.
 */
class OrderPreviewSubscription(subscriptionKey: BaseSubscription.SubscriptionKey?, record: Record, side: Char, activity: FragmentActivity?) : OrderSubscription(subscriptionKey) , OrderEntryCallbacks2 {
    var orderData: OrderDataParcelable? = null
    var orderRef: String? = null
    var previewSide: Char? = null
    var selectedContract: ContractSelectedParcelable? = null
    var underlying: String? = null
    var flag: Boolean = false
    var rulesResponse: OrderRulesResponse? = null
    var priceText: String? = null
        /**
         * On the JVM this setter is named assignPriceText instead of setPriceText.
         */
        @JvmName("assignPriceText") set
    var impactResponse: OrderImpact.ImpactPreviewResponse? = null
    var previewResult: OrderPreviewState? = null
    var orderId : Long? = null
    val subscriptionLogic: BaseOrderSubscriptionLogic
    /**
     * Set to true by prepareSubmit; being atomic, the flag can be read from other threads without
     * extra locking.
     */
    val pending: AtomicBoolean = AtomicBoolean(false)
    var orderNote: String? = null
    var previewParams: BaseOrderFragment.OrderStatePair? = null
    var previewDataHolder: OrderDescriptor? = null
    var symbol: String? = null

    var orderFormBuilder: OrderFormBuilder

    init {
        // The builder is created first because subscriptionLogic takes it as its constructor
        // argument.
        orderFormBuilder = OrderFormBuilder(this, this, createCallbacks(activity)).apply {
            setSourceRecord(record)
            setSide(side)
        }

        subscriptionLogic = object : BaseOrderSubscriptionLogic(orderFormBuilder) {
            override fun onPreviewResult(r: OrderPreviewState) {
                orderContext.onPreviewResult(r)
          }
        }
    }

    override fun onPreview(orderId: Long?, conId: Long?, accountId: Boolean) {

    }

    override fun onPreviewSuccess(orderId: Long?, conId: Long?, text: String?) {
        // A null orderId is stored as -1.
        this.orderId = orderId?: -1
        object : ActivityListener() {
            override fun performAction(activity: Activity) {
                // previewSide must be set before a success arrives, or the !! throws a
                // NullPointerException inside the deferred action.
                getPreviewFragment()?.openOrderAndDismiss(orderRef, orderId?: -1, previewSide!!)
            }
        }.start()
     }

    override fun onSubmit() {

    }

    /**
     * Most of these callbacks do nothing, and findViewById always returns null. Only preview
     * results, request creation and activity lookup have effects.
     */
    fun createCallbacks(activity: FragmentActivity?): OrderActivityCallbacks = object : OrderActivityCallbacks {
        override fun dismissView() {

        }

        override fun showMessage(msg: String?) {

        }

        override fun onSubmitError(activity: Activity, orderId: Long?, orderText: String?) {

        }

        override fun findViewById(viewId: Int): View? {
            return null
        }

        override fun onOrderRules(ors: OrderRulesResponse?, osc: Char) {

        }

        override fun onPreviewResult(previewResult: OrderPreviewState) {
            this@OrderPreviewSubscription.previewResult = previewResult
            // impactResponse is derived from the same state just stored, so the two fields stay in
            // step before the sheet refreshes.
            impactResponse = previewResult.resolveOrder()
            getPreviewFragment()?.scheduleRefresh()
        }

        override fun createRequest(creationParams: OrderFlags): OrderItem {
            return buildPreviewOrder()
        }

        override fun getActivity(): Activity? {
            return activity ?: hostActivity
        }
    }

    override fun createOrderRequest(): OrderItem? {
        return buildPreviewOrder()
    }

    override fun hasCostReport(): Boolean = true

    override fun needsConfirmation(): Boolean = true

    /**
     * The record comes from the subscription logic, not from the constructor argument, and
     * createRecord returns the same record.
     */
    override fun getRecord(): Record? = subscriptionLogic.getCurrentRecord()

    override fun createRecord(): Record? = getRecord()

    /**
     * Returns isActive from the record's contract details, or null when either the record or its
     * details are absent.
     */
    fun getRecordFlag(): Boolean? {
         getRecord()?.let {
           it.getContractDetails()?.let {
               return it.isActive()
          }
      }
        return null
    }

    fun getPreviewFragment(): OrderPreviewBottomSheetDialogFragment? {
        // The safe cast yields null when there is no fragment or it is of another type, so callers
        // use ?. on the result.
        return super.getFragment() as? OrderPreviewBottomSheetDialogFragment
    }

    override fun onResume() {
        super.onResume()
        // Each resume asks again for a preview of the current orderData.
        subscriptionLogic.refreshPreviewForOrder(orderData)
    }

    override fun onClear() {
        subscriptionLogic.requestInitialRules()
    }

    override fun onFailure() {
    }

    override fun notifyDone() {
        subscriptionLogic.requestInitialRulesType()
    }

    override fun getSubscriptionName(): String {
        return "OrderPreviewSubscription"
    }

    override fun getAccount(): Account? {
        return Control.getInstance().selectedAccount
    }

    /** A swap preview (one with a target) is titled apart from an order preview. */
    fun hasAlternateTitle(): Boolean = hasUnderlying()

    /** Marks the submit as under way. */
    fun prepareSubmit() {
        pending.set(true)
    }

    /**
     * Both null and an empty string count as having no underlying.
     */
    fun hasUnderlying(): Boolean {
      return StringUtils.isNotEmpty(underlying)
   }

    /**
     * Both paths require orderData to be non-null. The plain path also needs orderRef, the
     * builder's side and rulesResponse, and any of them being null throws here. The swap path
     * passes orderRef and underlying through as they are.
     */
    fun buildPreviewOrder(): OrderItem {
        var order: OrderItem
        if (hasUnderlying()) {
           order = OrderPreviewUtil.createSwapOrder(
                orderData!!,
                orderRef,
                underlying
            )
            } else {
           order = OrderPreviewUtil.createOrder(
                orderData!!,
                orderRef!!,
                orderFormBuilder.side!!,
                flag,
                rulesResponse!!.getPriceRule()
            )
            }
            order.setNotes(orderNote)
            // The approved flag is null when no previewParams were set. Notes and approval are
            // applied to swap and plain orders alike.
            order.setApproved(previewParams?.booleanValue)
            return order
    }

}
