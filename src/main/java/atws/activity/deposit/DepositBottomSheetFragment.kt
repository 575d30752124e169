/*
 * Routes the user to a deposit flow based on two checks: financial inbound access and whether the
 * client can connect now. When both hold, a bottom sheet lists both options; when only one holds,
 * that flow opens directly; with neither, a long toast says the feature is unavailable. The sheet
 * builds its option views when its content is created and rebuilds them when a logged-in broadcast
 * arrives. Each rebuild re-reads both checks for the options' flags. Choosing an option starts its
 * flow and dismisses the sheet.
 */
package atws.activity.deposit

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import atws.activity.base.BaseActivity
import atws.activity.lorvavia.depositcheck.LorvaViaCheckActivity
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.ThemeUtils
import app.sso.SsoAuthenticator
import links.LinkType
import app.attrs.Client
import utils.AccessUtils
import utils.OrderUiUtils
import utils.TwsLocalBroadcastObserver
import resources.StringResources

class DepositBottomSheetFragment : TwsBottomSheetDialogFragment() {
    /**
     * Holds the option views; set in createContentView and read by rebuildOptions, which returns
     * early while it is null.
     */
    private var container: ViewGroup? = null

    companion object DepositLauncher {
        /**
         * True when either deposit flow can be reached, which matches the cases in
         * showDepositOptions that do not end in the unavailable toast.
         */
        @JvmStatic
        fun isDepositAvailable(): Boolean = AccessUtils.hasFinancialInbound() || Client.getInstance2().canConnectNow()

        /** Offers the ways to deposit (the same as showDepositOptions). */
        @JvmStatic
        fun show(activity: Activity) = showDepositOptions(activity)

        @JvmStatic
        fun showDepositOptions(activity: Activity) {
            // Both checks are read once here, so the chosen branch reflects a single snapshot of
            // access and connectivity.
            val hasInbound = AccessUtils.hasFinancialInbound()
            val canConnect = Client.getInstance2().canConnectNow()

            when {
                hasInbound && canConnect -> {
                    // Requires a BaseActivity caller, because the sheet is shown through its
                    // support fragment manager; any other Activity fails the cast.
                    newInstance().show((activity as BaseActivity).supportFragmentManager, "DepositBottomSheetFragment")
                }

                hasInbound -> {
                    openStandardDeposit(activity)
                }

                canConnect -> {
                    openDepositCheck(activity)
                }

                else -> {
                    // Example: with no inbound access and no connection, the toast shows the
                    // unavailable message with the deposit action name filled in.
                    Toast.makeText(
                        activity,
                        StringResources.getString(
                            R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT,
                            StringResources.getString(R.string.IMPACT_NAVMENU_ACCOUNT_ACTION_DEPOSIT),
                        ),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }

        @JvmStatic
        fun newInstance(): DepositBottomSheetFragment = DepositBottomSheetFragment()

        private fun openDepositCheck(activity: Activity) {
            LorvaViaCheckActivity.start(activity, true)
        }

        private fun openStandardDeposit(activity: Activity) {
            SsoAuthenticator.requestUrlViaLinks(activity, LinkType.DEPOSIT)
        }
    }

    override fun getSubscriptionName(): String = "DepositBottomSheetFragment"

    /**
     * Picks the dark or light dialog style from the current context's theme; requireContext throws
     * if the fragment is not attached.
     */
    override fun getTheme(): Int {
        val context = requireContext()
        return if (ThemeUtils.isDarkTheme(context)) {
            R.style.TwsConvertDepositDialogDark
        } else {
            R.style.TwsConvertDepositDialog
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.deposit_bottom_sheet_dialog, container, false)
        this.container = view.findViewById(R.id.container)
        // Bound to the view lifecycle, so the broadcast observer goes away with the view instead
        // of outliving it across view recreations.
        viewLifecycleOwner.lifecycle.addObserver(
            TwsLocalBroadcastObserver(listOf("atws.LOGGED_IN")) { _, _ ->
                rebuildOptions()
            },
        )
        // The first build happens here, before the view is returned, so the options are present
        // when the sheet first appears.
        rebuildOptions()
        return view
    }

    private fun rebuildOptions() {
        val activity = activity ?: return
        val container = container ?: return
        // Clearing first keeps repeated rebuilds from stacking duplicate options.
        container.removeAllViews()

        container.addView(
            OrderUiUtils.createOptionView(
                activity,
                R.drawable.ic_deposit,
                StringResources.getString(R.string.STANDARD_DEPOSIT),
                StringResources.getString(R.string.STANDARD_DEPOSIT_DESCRIPTION_),
                AccessUtils.hasFinancialInbound(),
            ) {
                // This click uses the activity captured when the options were built, while the
                // check option below looks it up again through requireActivity.
                openStandardDeposit(activity)
                // Dismisses after the flow has been started; allowing state loss lets the
                // dismissal proceed even after state has been saved.
                dismissAllowingStateLoss()
            },
        )

        container.addView(
            OrderUiUtils.createOptionView(
                activity,
                R.drawable.ic_deposit_check,
                StringResources.getString(R.string.DEPOSIT_CHECK),
                StringResources.getString(R.string.DEPOSIT_CHECK_DESCRIPTION),
                Client.getInstance2().canConnectNow(),
            ) {
                openDepositCheck(requireActivity())
                dismissAllowingStateLoss()
            },
        )
    }
}
