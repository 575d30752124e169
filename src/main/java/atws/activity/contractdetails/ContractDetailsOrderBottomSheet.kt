/*
 * Shows one order row in a bottom sheet with Modify, Cancel and Exit strategy actions, each routed
 * through RoRwSwitchLogic.startWithSso before it opens a screen or dialog on the host activity.
 * The host passes the order with setOrderData, either before or after the view exists, and keeps
 * it current with onOrderUpdated, which closes the sheet once the order is cancelled or filled.
 * Cancel either shows the activity's dialog 12 or, when an OCA conflict is found, shows a warning
 * first. Confirming that warning leads to requestCancel and ManualCancelController, which gets
 * this sheet as its ManualCancelHost. The listener returned by getOrderDetails closes the progress
 * dialog and the sheet.
 */
package atws.activity.contractdetails

import account.AllocationDataHolder
import app.activity.base.OrderDisplayUtils
import app.base3.BaseOrderRow
import app.logging.StringUtils
import app.nav.AppFacade
import resources.StringResources
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import atws.activity.base.BaseActivity
import atws.activity.contractdetails2.ContractDetailsActivity2
import atws.activity.futuredelivery.DeliveryIntentActivity
import atws.activity.orders.CompactOrderRowColumn.CompactOrderRowViewHolder
import atws.activity.orders.CompactOrderRowColumn.CompactOrderRowViewHolder.CompactOrderRowViewHolderParams
import atws.activity.orders.ExitStrategyActivity
import atws.app.R
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.activity.orders.BaseOrderEditFragment
import atws.shared.activity.orders.ManualCancelController
import atws.shared.activity.orders.ManualCancelController.ManualCancelHost
import atws.shared.activity.orders.ManualCancelTimeDialog
import atws.shared.activity.orders.OrderUtils
import atws.shared.orders.OrderStatus
import atws.shared.ui.AlertDialogFragment
import atws.shared.ui.AlertDialogFragment.AlertDialogArgs
import atws.shared.ui.ProgressDialogFragment
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.ActivityRequestCodes
import atws.shared.util.BaseUIUtil
import orders.OrderMessage2
import orders.RawOrdersListener
import utils.Defaults
import utils.dialog.TwsDialogFragment
import utils.dialog.TwsDialogFragmentParams

class ContractDetailsOrderBottomSheet : TwsBottomSheetDialogFragment(), ManualCancelHost {

    /**
     * Set by setOrderData and replaced by onOrderUpdated; canCancel, getOrderId and requestCancel
     * dereference it with !!, so setOrderData must run first.
     */
    private var orderRowHolder: CompactOrderRowViewHolder? = null
    private var orderRow: BaseOrderRow? = null
    /**
     * Sibling orders checked for an OCA group conflict when Cancel is clicked; this stays null
     * until setOcaOrders is called.
     */
    private var ocaOrders: List<*>? = null
    private var cdData: ContractDetailsViewModel? = null
    private var progressDialog: ProgressDialogFragment? = null
    private var exitStrategyLayout: LinearLayout? = null
    private var modifyOrderLayout: LinearLayout? = null
    private var cancelOrderLayout: LinearLayout? = null
    /**
     * Null means setOrderData has not run yet, so createContentView leaves the layout's own
     * visibility in place.
     */
    private var exitStrategyVisible: Boolean? = null
    /**
     * Set by the host and cleared by requestCancel, or by onOrderUpdated after it removes dialog
     * 12.
     */
    private var pendingCancelDialog = false
    private val progressTag: String = "PROGRESS"

    private val alertTag: String = "ALERT"


    override fun getActivity4(): BaseActivity? {
        return activity as? BaseActivity
    }

    /**
     * The progress dialog cannot be cancelled by the user, and it lives in childFragmentManager
     * under progressTag so onAttach can find it again after recreation.
     */
    override fun onBeforeCancel() {
        if (activity != null) {
            progressDialog = ProgressDialogFragment()
            progressDialog!!.setCancelOptions(false, null)
            progressDialog!!.show(childFragmentManager, progressTag)
        } else {
            logger.warning(".cancelStarted can't show progress dialog due fragment is not attached")
        }
    }

    /**
     * Each call returns a new listener. Both callbacks close the progress dialog, show any
     * message, and always dismiss the sheet.
     */
    override fun getOrderDetails(): RawOrdersListener = object : RawOrdersListener {
        override fun onError(message: String?) {
            val progressDialog = this@ContractDetailsOrderBottomSheet.progressDialog
            progressDialog?.dismiss()
            if (activity != null && StringUtils.isNotEmpty(message)) {
                // The alert goes to the activity's fragment manager rather than
                // childFragmentManager, so it is not torn down by the dismiss() that follows.
                AlertDialogFragment.newInstance(
                    AlertDialogArgs()
                        .setMessage(message)
                        .setPositiveButtonText(StringResources.getString(R.string.OK))
                )
                    .show((activity as AppCompatActivity).supportFragmentManager, alertTag)
            }
            dismiss()
        }

        override fun onData(data: OrderMessage2?) {
            val progressDialog = this@ContractDetailsOrderBottomSheet.progressDialog
            // Only dismisses while the progress dialog is still added to its manager.
            if (progressDialog != null && progressDialog.isAdded) {
                val progressDialog = this@ContractDetailsOrderBottomSheet.progressDialog
                progressDialog?.dismiss()
            }
            // The alert text comes from data.messageText. Nothing is shown when it is null or empty.
            if (activity != null && StringUtils.isNotEmpty(data?.messageText)) {
                AlertDialogFragment.newInstance(
                    AlertDialogArgs()
                        .setMessage(data?.messageText)
                        .setPositiveButtonText(StringResources.getString(R.string.OK))
                )
                    .show((activity as AppCompatActivity).supportFragmentManager, alertTag)
            }
            dismiss()
        }
    }

    fun requestCancel() {
        // Cancel allocation is built for the order's own account.
        ManualCancelController(this).onCancelRequested(AllocationDataHolder.forAccount(orderRow!!.getAccount()))
        pendingCancelDialog = false
    }

    fun setPendingCancelDialog(pendingCancelDialog: Boolean) {
        this.pendingCancelDialog = pendingCancelDialog
    }

    /**
     * Before the view exists, the holder and layouts are null, so the values are only stored and
     * createContentView applies them. After that, binding and visibility take effect at once.
     */
    fun setOrderData(orderRow: BaseOrderRow, cdData: ContractDetailsViewModel, exitStrategyVisible: Boolean) {
        this.orderRow = orderRow
        orderRowHolder?.bindData(orderRow)
        this.cdData = cdData
        this.exitStrategyVisible = exitStrategyVisible
        if (exitStrategyLayout != null) {
            BaseUIUtil.setVisibleOrGone(exitStrategyLayout!!, exitStrategyVisible)
        }
        autoSelectSingleOption()
    }

    /**
     * Clicks Modify when it is the only visible action. A null layout counts as not visible, so
     * with the connectivity check off (cancel layout null) and exit strategy hidden, Modify runs
     * by itself. Before the view is created all three are null and nothing happens.
     */
    private fun autoSelectSingleOption() {
        val modifyVisible = modifyOrderLayout?.visibility == View.VISIBLE
        val cancelVisible = cancelOrderLayout?.visibility == View.VISIBLE
        val exitVisible = exitStrategyLayout?.visibility == View.VISIBLE
        if (modifyVisible && !cancelVisible && !exitVisible) {
            modifyOrderLayout?.performClick()
            logger.log("Only Modify option is available, run it")
        }
    }

    fun onOrderUpdated(row: BaseOrderRow) {
        // Because && binds tighter than ||, this reads (keeps closed orders AND active) OR (status
        // neither CANCELLED nor FILLED). For example, a FILLED row is still shown when both
        // defaults are true.
        if (Defaults.DEFAULT.keepsClosedOrders() && Defaults.DEFAULT.isActive() ||
            row.status() != OrderStatus.CANCELLED.id && row.status() != OrderStatus.FILLED.id
        ) {
            orderRow = row
            orderRowHolder?.bindData(row)
        } else if (!isStateSaved) {
            dismiss()
            if (pendingCancelDialog) {
                activity?.removeDialog(12)
                setPendingCancelDialog(false)
            }
        }
    }

    fun setOcaOrders(ocaOrders: List<*>?) {
        this.ocaOrders = ocaOrders
    }

    override fun canCancel(): Boolean {
        // Decided from the current row's status, so it follows updates from onOrderUpdated.
        return OrderStatus.isCancellable(orderRow!!.status())
    }

    override fun getDismissListener(): DialogInterface.OnDismissListener? {
        return null
    }

    override fun getCancelAction(): Runnable? {
        return null
    }

    override fun getOrderId(): Long {
        return orderRow!!.orderId()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // After recreation this reattaches to a progress dialog and a manual cancel time dialog
        // that are already showing. The time dialog is looked up in the activity's manager, not
        // the child manager.
        progressDialog = childFragmentManager.findFragmentByTag(progressTag) as ProgressDialogFragment?
        val timeDialog: ManualCancelTimeDialog? = getActivity4()?.supportFragmentManager?.findFragmentByTag("manualCancelTimeTag") as ManualCancelTimeDialog?
        if (timeDialog != null)
            ManualCancelController(this).setupDialog(timeDialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        autoSelectSingleOption()
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with no parent, so the sheet container supplies the layout parameters.
        val view = inflater.inflate(R.layout.cd_order_bottom_sheet, null)
        orderRowHolder = CompactOrderRowViewHolder(view.findViewById(R.id.order_row), CompactOrderRowViewHolderParams(false, true,
            CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.HIDE_ALL, false, false))
        modifyOrderLayout = view.findViewById<View>(R.id.modify_order) as LinearLayout
        // With the connectivity check off, the Cancel row is hidden and the field stays null. Its
        // click listener and intent relabelling are then skipped.
        cancelOrderLayout = if (AppFacade.isConnectivityCheckEnabled()) {
            view.findViewById<View>(R.id.cancel_order) as LinearLayout
        } else {
            view.findViewById<View>(R.id.cancel_order)?.visibility = View.GONE
            null
        }
        exitStrategyLayout = view.findViewById<View>(R.id.exit_strategy) as LinearLayout
        // Data may already be there from an earlier setOrderData. If so, it is bound here, and the
        // labels switch to the intent wording for delivery intent orders.
        if (orderRow != null) {
            orderRowHolder?.bindData(orderRow!!)
            val orderRecord = orderRow!!.orderRecord()
            if (orderRecord != null && orderRecord.isDeliveryIntent()) {
                modifyOrderLayout?.findViewById<TextView>(R.id.modify_text)?.setText(R.string.MODIFY_INTENT)
                cancelOrderLayout?.findViewById<TextView>(R.id.cancel_text)?.setText(R.string.CANCEL_INTENT)
            }
        }
        // The early returns for a missing record or activity skip the final dismiss(). Every other
        // path, including orderRow being null or a status that cannot be cancelled, still closes
        // the sheet.
        modifyOrderLayout?.setOnClickListener {
            orderRow?.let { oRow ->
                val orderRecord = oRow.orderRecord()
                if (orderRecord == null) {
                    logger.warning("modifyOrder.setOnClickListener click listener: can't process event. Record is null")
                    return@setOnClickListener
                }
                val activity = activity ?: run {
                    logger.warning("modifyOrder.setOnClickListener click listener: can't process event. Activity is null")
                    return@setOnClickListener
                }
                if (StringUtils.isEmpty(orderRecord.symbol)) {
                    logger.warning("modifyOrder.setOnClickListener Click on order without conidExch: $orderRecord")
                    Toast.makeText(activity, R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER, Toast.LENGTH_SHORT).show()
                } else if (orderRecord.isDeliveryIntent()) {
                    // A delivery intent is handed to ContractDetailsActivity2 directly. Other
                    // ContractDetailsHost activities get DeliveryIntentActivity opened with the
                    // view model's record and contract data.
                    if (activity is ContractDetailsActivity2) {
                        activity.onDeliveryIntent()
                    } else if (activity is ContractDetailsHost) {
                        ContractDetailsActUtils.openActivityForRecord(
                            activity,
                            cdData?.record, cdData?.contractDetailsData, DeliveryIntentActivity::class.java, null)
                    }
                } else if (OrderUtils.canCancelOrderStatus(oRow.status())) {
                    // The callback's argument is used as the Activity that builds and starts the
                    // edit intent.
                    RoRwSwitchLogic.startWithSso(activity, null, { given: Any? ->
                        val modifyActivity = given as Activity
                        val modifyIntent = BaseOrderEditFragment.createIntentFromOrder(
                            modifyActivity, orderRecord, true, null)
                        modifyActivity.startActivity(modifyIntent)
                    })
                }

            }
            dismiss()
        }
        cancelOrderLayout?.setOnClickListener {
            if (activity != null) {
                orderRow?.let { oRow ->
                    RoRwSwitchLogic.startWithSso(activity, null, { given: Any? ->
                        val ocaGroupConflict = OrderDisplayUtils.isOcaGroupConflict(ocaOrders as List<orders.OrderRecord>?, oRow.orderRecord())
                        if (ocaGroupConflict) {
                            // The tag lookup keeps repeated clicks from stacking a second warning.
                            // Its answer comes back through the result listener registered below.
                            if (childFragmentManager.findFragmentByTag("OCA_CANCEL_WARNING_DIALOG_TAG") == null) {
                                TwsDialogFragment
                                    .newInstance(TwsDialogFragmentParams.FACTORY.createAlertDialog())
                                    .show(childFragmentManager, "OCA_CANCEL_WARNING_DIALOG_TAG")
                            }
                        } else {
                            // Dialog 12 is the activity's cancel-order dialog
                            (given as Activity).showDialog(12, bundleOf("atws.act.order.orderId" to oRow.orderRecord()?.key()))
                        }
                    })
                }
            }
        }
        // Applies a visibility that setOrderData stored before the view existed.
        if (exitStrategyVisible != null) {
            BaseUIUtil.setVisibleOrGone(exitStrategyLayout!!, exitStrategyVisible!!)
        }
        exitStrategyLayout!!.setOnClickListener { v: View? ->
            if (activity != null) {
                orderRow?.let { oRow ->
                    RoRwSwitchLogic.startWithSso(activity, null, { given: Any? ->
                        val exitStrategyIntent: Intent = ExitStrategyActivity.createIntent(
                            given as Context?, oRow.actionCode)
                        // The order id and contract details travel as extras. The result returns
                        // to the activity under ActivityRequestCodes.EXIT_STRATEGY.
                        exitStrategyIntent.putExtra("atws.act.order.orderId", getOrderId())
                        exitStrategyIntent.putExtra("atws.contractdetails.data", cdData?.contractDetailsData)
                        (given as Activity).startActivityForResult(exitStrategyIntent, ActivityRequestCodes.EXIT_STRATEGY)
                    })
                    // Runs right after startWithSso is called, not inside its callback.
                    dismiss()
                }
            }
        }
        // The key matches the tag used to show the OCA warning. It is registered again on every
        // view creation with this sheet as lifecycle owner, so a warning that survives recreation
        // still reaches requestCancel.
        childFragmentManager.setFragmentResultListener("OCA_CANCEL_WARNING_DIALOG_TAG", this) { _: String, bundle: Bundle ->
            val result = bundle.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE")
            // A result of 1 confirms the OCA warning and proceeds with the cancel
            if (result == 1) {
                requestCancel()
            }
        }
        return view
    }

    override fun getSubscriptionName(): String {
        return "ContractDetailsOrderBottomSheet"
    }

    companion object

}
