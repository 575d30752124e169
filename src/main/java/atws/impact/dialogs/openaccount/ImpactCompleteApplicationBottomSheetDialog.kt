/*
 * Bottom sheet that urges the user to finish an account application, with a headline passed in the
 * fragment arguments. showIfNeeded decides whether to show it from the order-submit and login
 * counters, the application state and the page listener. When the order-submit counter triggered
 * it, showIfNeeded marks that counter as processed. While attached, the sheet listens for the
 * startup-mode-removed local broadcast and closes itself when the broadcast carries a startup
 * mode. It also closes on resume once the application is finished.
 */
package atws.impact.dialogs.openaccount

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.shared.app.AppStartupParamsMgr
import atws.shared.app.CounterMgr
import atws.shared.app.CounterMgr.CounterType
import control.Control
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds

class ImpactCompleteApplicationBottomSheetDialog : ImpactBaseFinishApplicationBottomSheet() {
    override val titleResId = StringIds.complete_application

    @LayoutRes
    override val layoutResId = LayoutIds.complete_application_sheet

    private var broadcastManager: LocalBroadcastManager? = null

    private val removedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            if (AppStartupParamsMgr.extractStartupMode(intent) != null) {
                // Allowing state loss keeps the dismissal from throwing if the broadcast arrives
                // after the fragment's state has been saved.
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The receiver is registered here and unregistered in onDetach, so it is live only while
        // the fragment is attached. The manager is fetched once and reused when the fragment is
        // attached again.
        val filter = IntentFilter("atws.startup-mode.removed")
        if (broadcastManager == null) {
            broadcastManager = LocalBroadcastManager.getInstance(context)
        }
        broadcastManager?.registerReceiver(removedReceiver, filter)
    }

    override fun onDetach() {
        broadcastManager?.unregisterReceiver(removedReceiver)
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        if (Control.instance().isApplicationFinished()) {
            dismissAllowingStateLoss()
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(ViewIds.headline).apply {
            // Without arguments the headline keeps whatever text the layout gives it.
            arguments?.let {
                setText(it.getInt(HEADLINE_KEY))
            }
        }
    }

    override fun loggerName() = "ImpactCompleteApplicationBottomSheetDialog"

    companion object {
        // Shown after the 1st or 5th order submit (once each) or on every third login.
        val shouldShow: Boolean
            get() {
                val orderSubmitCount = CounterMgr.getCount(CounterType.ORDER_SUBMIT)
                val needShowImpactDialog = (orderSubmitCount == 1 || orderSubmitCount == 5) && !CounterMgr.isProcessed(CounterType.ORDER_SUBMIT)
                // Example: a login count of 6 qualifies and 0 never does. An order count of 5
                // qualifies only while the processed flag is clear.
                val needShowOpenAccountDialog = (CounterMgr.getCount(CounterType.LOGIN).let { it != 0 && it % 3 == 0 } || needShowImpactDialog)
                // A missing page listener counts as unable to finish the application.
                return needShowOpenAccountDialog && !control.Control.instance().isApplicationFinished() && (control.Control.instance().pageListener
                    ?.isCanFinishApplication ?: false)
            }

        fun show(fragmentManager: FragmentManager, headlineResId: Int) {
            ImpactCompleteApplicationBottomSheetDialog().apply {
                arguments = Bundle().apply { putInt(HEADLINE_KEY, headlineResId) }
            }.show(fragmentManager, "OPEN_ACCOUNT")
        }

        private const val HEADLINE_KEY = "HEADLINE_KEY"

        fun showIfNeeded(fragmentManager: FragmentManager, headlineResId: Int) {
            val sheet = fragmentManager.findFragmentByTag("OPEN_ACCOUNT")
            // Any finish-application sheet already under this tag keeps a second one from stacking
            // on top.
            if (sheet is ImpactBaseFinishApplicationBottomSheet) {
                return
            }

            if (shouldShow) {
                val orderSubmitCount = CounterMgr.getCount(CounterType.ORDER_SUBMIT)
                val needShowImpactDialog = (orderSubmitCount == 1 || orderSubmitCount == 5) && !CounterMgr.isProcessed(CounterType.ORDER_SUBMIT)
                // Recomputed here because shouldShow doesn't report which rule fired. The flag is
                // set even when the login rule also matched.
                if (needShowImpactDialog) {
                    CounterMgr.markProcessed(CounterType.ORDER_SUBMIT, true)
                }
                show(fragmentManager, headlineResId)
            }
        }
    }
}
