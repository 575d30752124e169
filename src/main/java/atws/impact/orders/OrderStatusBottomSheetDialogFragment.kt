/*
 * Bottom sheet that shows an order-status layout and hosts ImpactPostTradeExperienceFragment
 * children. It passes itself to them as host, along with its own arguments. It lazily creates an
 * ImpactPostTradeSubscription keyed by the swapped-contracts argument; under a parent
 * subscription, it either adopts an existing child with the same key or registers its own. Dialog
 * requests are forwarded to child hosts. Closing the sheet bumps the order-submit counter and, in
 * offline trading mode, may show the complete-application sheet. Arguments must be present before
 * onCreate, because the subscription is built with requireArguments.
 */
package atws.impact.orders

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.dialog2.DismissListener
import app.dialog2.ImpactPostTradeSubscription as ImpactPostTradeExperienceSubscription
import app.nav.AppFacade
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentHost
import atws.activity.base.BaseFragmentLogic
import atws.app.R
import atws.impact.dialogs.openaccount.ImpactCompleteApplicationBottomSheetDialog
import atws.impact.orders.posttrade.ImpactPostTradeExperienceFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.app.CounterMgr
import atws.shared.ui.TwsBottomSheetDialogFragment

class OrderStatusBottomSheetDialogFragment : TwsBottomSheetDialogFragment(), BaseFragmentHost,
    DismissListener {

    private var openedFromSwap: Boolean = false
    private var subscriptionKey: SubscriptionKey? = null
    private var subscription: ImpactPostTradeExperienceSubscription? = null
    private lateinit var content: View

    /**
     * Created on the first call and cached until onDestroy; onSubscriptionChanged may replace it
     * with an existing instance.
     */
    override fun getSubscription(): ImpactPostTradeExperienceSubscription {
        if (subscription == null) {
            subscription =
                ImpactPostTradeExperienceSubscription(getSubscriptionKey(), requireArguments())
        }

        return subscription as ImpactPostTradeExperienceSubscription
    }

    override fun onDialogAction(requestCode: Int, dialog: Dialog?, data: Bundle?) = false

    /**
     * The key embeds the swapped-contracts argument string in both positions, so sheets with the
     * same argument share a key; a missing argument puts the text "null" into the key.
     */
    fun getSubscriptionKey(): SubscriptionKey {
        if (subscriptionKey == null) {
            val swappedContractAsString1 = requireArguments().getString("atws.activity.impact.swap.swapped_contracts")
            val swappedContractAsString2 = requireArguments().getString("atws.activity.impact.swap.swapped_contracts")
            subscriptionKey = SubscriptionKey("OrderStatusBottomSheetDialogFragment:${swappedContractAsString1}:${swappedContractAsString2}")
        }

        return subscriptionKey as SubscriptionKey
    }

    override fun getSubscriptionName() = "OrderStatusBottomSheetDialogFragment"

    override fun onSubscriptionChanged(parentSubscription: BaseSubscription) {
        // lastOrNull picks the most recently added child with the same key; a match of another
        // type makes the cast throw.
        val prevSubscription = parentSubscription.childSubscriptions().lastOrNull {
            it.subscriptionKey() == getSubscriptionKey()
        } as ImpactPostTradeExperienceSubscription?

        if (prevSubscription == null) {
            // Reusing a matching child instead of adding another keeps one subscription per key
            // under the parent.
            parentSubscription.addChildSubscription(getSubscription())
        } else {
            subscription = prevSubscription
        }
    }

    override fun onRefresh() {}

    override fun getActivity2(): BaseActivity {
        // The cast throws when the fragment has no activity or the activity is not a BaseActivity.
        return super.getActivity() as BaseActivity
    }

    override fun findViewById(id: Int): View? {
        // content is assigned in createContentView; a call before that throws
        // UninitializedPropertyAccessException.
        return content.findViewById(id)
    }

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        // Children receive the same arguments bundle object, so they read the extras this sheet
        // was given.
        if (childFragment is ImpactPostTradeExperienceFragment) {
            childFragment.apply {
                attachHost(this@OrderStatusBottomSheetDialogFragment)
                arguments = this@OrderStatusBottomSheetDialogFragment.arguments
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Builds the subscription early, so missing arguments fail here.
        getSubscription()

        arguments?.let { args ->
            openedFromSwap = args.getBoolean("atws.activity.impact.preview.opened_from_swap_order")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the cached key and subscription makes later calls build new ones; the
        // children's subscriptions are unsubscribed explicitly below.
        subscriptionKey = null
        subscription = null

        childFragmentManager.fragments.forEach { fragment ->
            if (fragment is ImpactPostTradeExperienceFragment) {
                fragment.subscription?.unsubscribe(true)
            }
        }
    }

    override fun getFragment(): Fragment {
        return this
    }

    override fun createDialog(requestCode: Int, data: Bundle?, activity: Activity): Dialog? {
        // Asks each child host in turn; the first non-null dialog is returned, and null if none
        // gives one.
        val fragments = childFragmentManager.fragments
        if (fragments.isNotEmpty()) {
            fragments.forEach { fragment ->
                if (fragment is BaseFragmentHost) {
                    val dialog = fragment.createDialog(requestCode, data, activity)
                    if (dialog != null) {
                        return dialog
                    }
                }
            }
        }

        return null
    }

    override fun onDismiss() {
        // Dismissing the sheet goes on to trigger onDismiss(dialog) below.
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        val activity = getActivity2()

        // Counting and the follow-up sheet are skipped while the activity is finishing or
        // destroyed.
        if (!activity.isDestroyed && !activity.isFinishing) {
            CounterMgr.increment(CounterMgr.CounterType.ORDER_SUBMIT)
            // open complete app dialog
            val tradingIntents = if (AppFacade.hasAppHost()) AppFacade.getTradingIntents() else null
            if (tradingIntents?.isOfflineMode() == true) {
                ImpactCompleteApplicationBottomSheetDialog.showIfNeeded(
                    activity.supportFragmentManager,
                    R.string.IMPACT_COMPLETEAPP_HEADLINE_1
                )
            }
        }
        // super runs last, after the counter and follow-up sheet.
        super.onDismiss(dialog)
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            atws.app.R.layout.impact_order_status_bottom_sheet_dialog,
            container,
            false
        ).also { content = it }
    }

    override fun getHostActivity(): FragmentActivity {
        return BaseFragmentLogic.safeActivityOf(this)
    }

    companion object {
        /**
         * Stores the bundle as arguments, which onCreate and getSubscriptionKey require.
         */
        @JvmStatic
        fun newInstance(bundle: Bundle): OrderStatusBottomSheetDialogFragment {
            return OrderStatusBottomSheetDialogFragment().apply {
                arguments = bundle
            }
        }
    }
}
