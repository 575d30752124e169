/*
 * Edits a one-cancels-another group of orders: it lists the group's child orders, lets the user
 * add, edit or discard them, and returns to the calling activity with whether anything changed.
 * The view state flow from OneCancelsAnotherOrderSubscription drives the adapter and the Done
 * button. Adapter callbacks either go back to the subscription or open other activities through
 * intents that carry the parent order's id and account data from OcaGroupManager. Two confirmation
 * dialogs report back through child fragment results keyed by their tags. A back-press callback
 * guards unsaved changes until it disables itself to let the back press through.
 */
package atws.activity.orders.oca

import resources.StringResources
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.activity.orders.OrderValueKey
import atws.shared.options.OptionsUtils
import atws.shared.util.ActivityRequestCodes
import atws.shared.util.BaseUIUtil
import atws.shared.util.ObjectCallback
import atws.shared.util.SelectContractIntents
import app.contracts.ComboContract
import control.Control
import control.Record
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.nav.AppFacade
import app.oca.OcaGroupManager
import app.oca.OcaOrder
import app.oca.OneCancelsAnotherViewState
import app.oca.OneCancelsAnotherOrderSubscription
import control.RecordListener
import utils.NumberUtils
import utils.dialog.TwsDialogFragment
import utils.dialog.TwsDialogFragmentParams

class OneCancelsAnotherOrderFragment : BaseFragment<OneCancelsAnotherOrderSubscription>(), RecordListener, OcaAdapter.Listener {

    companion object {
        /**
         * Dialog ids go into TwsDialogFragmentParams, and the two tags serve both as dialog tags
         * and as the fragment result keys that onViewReady listens on.
         */
        private const val CONF_ID_OCA_CHANGES_WILL_BE_LOST = "215"
        private const val CONF_ID_DISCARD_OCA_ORDER = "214"
        private const val DIALOG_CHANGES_LOST_TAG = "OCA_CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG"
        private const val DIALOG_DISCARD_TAG = "DISCARD_OCA_ORDER_DIALOG_FRAGMENT_TAG"
        private const val KEY_EXTRA = "EXTRA"
    }

    private var adapter: OcaAdapter? = null
    private var doneButton: View? = null

    /**
     * Starts enabled, so every back press reaches it first while the view is alive.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (context == null) return
            // If the changes dialog is shown, the callback returns and stays enabled, and the
            // DIALOG_CHANGES_LOST_TAG listener finishes the back press on code 1. If nothing is
            // modified, or tryShow returns false, the callback falls through.
            if (subscription().isModified()) {
                if (TwsDialogFragment.tryShow(
                        childFragmentManager,
                        TwsDialogFragmentParams(
                            CONF_ID_OCA_CHANGES_WILL_BE_LOST,
                            dialogTitle = StringResources.getString(R.string.ARE_YOU_SURE),
                            desc = StringResources.getString(R.string.OCA_CHANGES_WILL_BE_LOST),
                            okText = StringResources.getString(R.string.GO_BACK),
                            alternativeOkColorAttr = R.attr.bg_red
                        ),
                        DIALOG_CHANGES_LOST_TAG
                    )
                ) return
            }
            // The callback disables itself before re-dispatching, because otherwise onBackPressed
            // would call this callback again instead of the default handling.
            isEnabled = false
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    /**
     * Each adapter edit asks the subscription to recompute its modified flag, which then reaches
     * the Done button through the view state.
     */
    override fun onOcaChanged() {
        subscription().refreshModified()
    }

    override fun createPresenter(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?) =
        OneCancelsAnotherOrderSubscription(key)

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.oca_order_fragment, container, false)
    }

    /**
     * Called only for its effect; the returned subscription is discarded.
     */
    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        subscription()
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        adapter = OcaAdapter(this, requireContext())
        view.findViewById<RecyclerView?>(R.id.recycler)?.apply {
            // With item animations off, setOrders and notifyConidChanged redraw rows directly.
            itemAnimator = null
            adapter = this@OneCancelsAnotherOrderFragment.adapter
        }
        doneButton = view.findViewById<View?>(R.id.btnDone)?.apply {
            setOnClickListener {
                // The group is committed before the result is built, so finishWithResult reads
                // isModified after the commit.
                OcaGroupManager.instance().commit()
                finishWithResult()
            }
        }
        childFragmentManager.setFragmentResultListener(DIALOG_DISCARD_TAG, this) { _, result ->
            if (result.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE") == 1) {
                // Only code 1 removes the order. The local order id is read from the nested
                // "EXTRA" bundle under KEY_EXTRA, the same key onDeleteOrder packs it with.
                result.getBundle("EXTRA")?.getString("EXTRA")?.let { subscription().removeOrder(it) }
            }
        }
        childFragmentManager.setFragmentResultListener(DIALOG_CHANGES_LOST_TAG, this) { _, result ->
            if (result.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE") == 1) {
                backPressedCallback.isEnabled = false
                activity?.onBackPressedDispatcher?.onBackPressed()
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and restarts on each return to STARTED, and
            // collectLatest drops a state still being applied when a newer one arrives.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                subscription().getViewState().collectLatest { state ->
                    applyOrderState(state)
                }
            }
        }
        // Tying the callback to viewLifecycleOwner removes it when the view is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, backPressedCallback)
    }

    private fun applyOrderState(state: OneCancelsAnotherViewState) {
        // The list is reset only when an update event is present. Clearing the event afterwards
        // marks it as consumed, so states that only change the modified flag leave the adapter
        // alone.
        if (state.ordersUpdatedEvent != null) {
            adapter?.setOrders(state.orders)
            subscription().clearOrdersUpdatedEvent()
        }
        doneButton?.isEnabled = state.isModified
    }

    override fun onReleaseResources() {
        // After release, adapter callbacks such as selectRecord become no-ops through the
        // null-safe calls.
        adapter = null
        super.onReleaseResources()
    }

    override fun onRecordChanged(record: Record) {
        // Moved onto the UI thread so the adapter is only touched there, whatever thread delivers
        // the record.
        BaseUIUtil.runOnUiThread {
            selectRecord(record)
        }
    }

    private fun selectRecord(record: Record) {
        adapter?.notifyConidChanged(record.conidExch())
    }

    override fun getSubscriptionName(): String = "OneCancelsAnotherOrderFragment"

    /**
     * The intent is built inside the callback from the Context it provides. It carries the
     * parent's id as the group id, the child's own id, both quotes, the order side prefix and the
     * order data, and sets the secondary-edit flag.
     */
    override fun onEditOrder(childOrder: OcaOrder) {
        activity?.let { fragmentActivity ->
            RoRwSwitchLogic.startWithCallback(fragmentActivity, ObjectCallback<Context> { context ->
                Intent(context, AppFacade.instance().loginHelper).apply {
                    val parent = OcaGroupManager.instance().parent
                    putExtra("atws.act.order.oca_group_id", parent?.localOrderId())
                    putExtra("atws.act.order.oca_child_order_id", childOrder.localOrderId())
                    putExtra("atws.contractdetails.data", childOrder.primaryQuote)
                    putExtra("atws.contractdetails.data.previous", childOrder.secondaryQuote)
                    putExtra("atws.act.contractdetails.orderSide", childOrder.order?.prefix)
                    putExtra("atws.act.order.orderData", childOrder.orderData)
                    putExtra("atws.activity.intent.is_in_oca_secondary_order_edit_mode", true)
                    putAccountData(parent, this)
                    context.startActivity(this)
                }
            })
        }
    }

    override fun onSideSelected(side: Char) {
        activity?.let { fragmentActivity ->
            RoRwSwitchLogic.startWithCallback(fragmentActivity, ObjectCallback<Context> { context ->
                SelectContractIntents.createOrderEditIntent(context, side, null, false, OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION).apply {
                    putExtra("atws.selectcontract.title", StringResources.getString(R.string.SEARCH_TITLE_OCA))
                    val parent = OcaGroupManager.instance().parent
                    val parentContract: ComboContract? = parent?.primaryQuote?.contract()
                    val record: Record = Control.instance().getRecord(parentContract)
                    val conidExchange = record.preferredConidExch() ?: record.conidExch()
                    putExtra("atws.activity.conidExchange", conidExchange)
                    // Security types are passed on unchanged from this fragment's own arguments,
                    // and are null when none were given.
                    putExtra("atws.form.selectcontract.companySearchSecTypes", arguments?.getString("atws.form.selectcontract.companySearchSecTypes"))
                    putExtra("atws.act.order.oca_group_id", parent?.localOrderId())
                    putAccountData(parent, this)
                    context.startActivity(this)
                }
            })
        }
    }

    override fun onDeleteOrder(childOrder: OcaOrder) {
        // If tryShow returns false, the order is removed at once without confirmation. Otherwise
        // removal waits for the DIALOG_DISCARD_TAG result listener.
        if (!TwsDialogFragment.tryShow(
                childFragmentManager,
                TwsDialogFragmentParams(
                    id = CONF_ID_DISCARD_OCA_ORDER,
                    dialogTitle = StringResources.getString(R.string.DISCARD_OCA_ORDER),
                    desc = StringResources.getString(R.string.DISCARDED_ORDERS_WILL_BE_LOST),
                    okText = StringResources.getString(R.string.DISCARD),
                    cancelText = StringResources.getString(R.string.CANCEL),
                    alternativeOkColorAttr = R.attr.bg_red
                ),
                DIALOG_DISCARD_TAG,
                bundleOf(KEY_EXTRA to childOrder.localOrderId())
            )
        ) subscription().removeOrder(childOrder.localOrderId())
    }

    override fun showInfo(titleRes: Int, bodyRes: Int) {
        FyiBottomSheet.show(childFragmentManager, titleRes, bodyRes)
    }

    private fun finishWithResult() {
        // A missing activity is only logged; with af null, no result is set and nothing finishes.
        val af = activity ?: run {
            logger().err("FragmentActivity was null inside ${getSubscriptionName()}")
            null
        }
        af?.apply {
            val result = Intent()
            // The caller receives the subscription's modified flag under this extra, with
            // OCA_ORDERS_RESULT as the result code.
            result.putExtra("atws.act.order.orderData.oca.wasModified", subscription().isModified())
            setResult(ActivityRequestCodes.OCA_ORDERS_RESULT, result)
            finish()
        }
    }

    private fun putAccountData(parent: OcaOrder?, intent: Intent) {
        parent?.orderData?.let { data ->
            intent.putExtra("atws.act.order.account.data", OrderValueKey(data.getAccountId(), data.getAllocationMethod(), NumberUtils.toDouble(data.getAllocationPercent())))
        }
    }
}
