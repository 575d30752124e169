/*
 * Shows a bottom sheet that lists quote-info permission items for one contract. The contract's
 * conidExchange, legs position and snapshot flag travel in the fragment arguments and are used to
 * build a QuoteInfoPermissionSubscription. An existing subscription registered under the same key
 * is reused. Once the view exists, the subscription's item flow is collected while the view is at
 * least STARTED, and each state is submitted to the RecyclerView adapter. Lifecycle callbacks are
 * forwarded to a BaseFragmentLogic, which is created in onCreate.
 */
package atws.activity.contractdetails.quoteinfopermission

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragmentHost
import atws.activity.base.BaseFragmentLogic
import atws.activity.base.RequestCodeHost
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.FragmentState
import atws.shared.ui.TwsBottomSheetDialogFragment
import control.Record
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import quote.permission.ItemsState
import app.attrs.SubscriptionMgr

class QuoteInfoPermissionBottomSheetDialogFragment : TwsBottomSheetDialogFragment(), BaseFragmentHost {

    companion object {
        /**
         * Entry point: packs the record's conidExchange and legsPosition and the snapshot flag
         * into arguments that getSubscription later reads back.
         */
        fun create(record: Record, isSnapshot: Boolean): QuoteInfoPermissionBottomSheetDialogFragment =
            QuoteInfoPermissionBottomSheetDialogFragment().also {
                it.arguments = Bundle().also { arg ->
                    arg.putString("atws.activity.conidExchange", record.conidExchange)
                    arg.putString("atws.activity.legs.position", record.legsPosition)
                    arg.putBoolean("IS_SNAPSHOT_KEY", isSnapshot)
                }
            }
    }

    lateinit var rvList: RecyclerView
    private lateinit var quoteInfoPermissionAdapter: QuoteInfoPermissionAdapter
    lateinit var logic: BaseFragmentLogic

    private var subscription: QuoteInfoPermissionSubscription? = null

    /**
     * Caches the result. It first asks SubscriptionMgr for one under this fragment's key and only
     * then builds a new one. A missing conidExchange throws, and a missing legs position falls
     * back to "0".
     */
    override fun getSubscription(): QuoteInfoPermissionSubscription? {
        if (subscription == null) {
            subscription = SubscriptionMgr.getSubscription(createSubscriptionId()) as QuoteInfoPermissionSubscription?
            if (subscription == null) {
                subscription = QuoteInfoPermissionSubscription(
                    createSubscriptionId(),
                    requireArguments().getString("atws.activity.conidExchange")
                        ?: throw IllegalArgumentException("Conid is missed"),
                    requireArguments().getString("atws.activity.legs.position") ?: "0",
                    requireArguments().getBoolean("IS_SNAPSHOT_KEY")
                )
            }
        }
        return subscription
    }

    private fun submitRows(state: ItemsState) {
        quoteInfoPermissionAdapter.submitList(
            state.items
        )
    }

    override fun getHostActivity(): FragmentActivity {
        return logic.hostActivity
    }

    override fun getFragment4(): QuoteInfoPermissionBottomSheetDialogFragment {
        return this
    }

    override fun onDialogAction(id: Int, dialog: Dialog?, args: Bundle?): Boolean {
        return false
    }

    override fun findViewById(id: Int): View? = view?.findViewById(id)

    override fun createSubscriptionId(): BaseSubscription.SubscriptionKey {
        // When attached, the key includes the host's subscription callbacks, which requires the
        // activity to be a RequestCodeHost; when detached, only the class name is used.
        return activity?.let {
            BaseSubscription.SubscriptionKey(
                QuoteInfoPermissionBottomSheetDialogFragment::class.java.name,
                (it as RequestCodeHost).subscriptionCallbacks
            )
        } ?: BaseSubscription.SubscriptionKey(QuoteInfoPermissionBottomSheetDialogFragment::class.java.name)
    }

    override fun getFooter(): BaseFragmentLogic {
        return logic
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here because every lifecycle override below and getFooter use logic, so nothing
        // may call them before onCreate.
        logic = BaseFragmentLogic(this, lifecycleHelper as FragmentState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches after the base teardown, releasing the subscription when the fragment is
        // destroyed.
        logic.detachSubscription()
    }

    override fun onPause() {
        super.onPause()
        logic.hide()
    }

    override fun onResume() {
        super.onResume()
        logic.show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pauses the subscription whenever state is saved.
        logic.pauseSubscription()
    }

    override fun onStop() {
        super.onStop()
        logic.onShowHook()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getSubscription either returns a subscription or throws, so the assertion does not fail
        // here.
        val subscription = getSubscription()!!
        rvList = view.findViewById(atws.app.R.id.rvList)
        quoteInfoPermissionAdapter = QuoteInfoPermissionAdapter(subscription)
        rvList.also {
            // With no item animator, no change animations run each time a new list is submitted.
            it.itemAnimator = null
            it.adapter = quoteInfoPermissionAdapter
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts on return.
            // collectLatest drops the handling of an older state when a newer one arrives.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                subscription
                    .getItemsFlow()
                    .collectLatest { state ->
                        submitRows(state)
                    }
            }
        }
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(
        atws.app.R.layout.quote_info_permission_bottom_sheet_dialog_fragment,
        container,
        false
    )

    override fun getSubscriptionName(): String = "QuoteInfoPermissionBottomSheetDialogFragment"

}
