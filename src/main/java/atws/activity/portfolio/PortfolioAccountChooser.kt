/*
 * Lets the user pick an account before opening a single sign-on web page for an action, or opens
 * the page straight away when there is nothing to choose from. launchSsoAction is the entry point.
 * When the allocation holder is not empty, it shows a bottom-sheet chooser with the currently
 * selected account preselected, and the chooser callback launches the page for the account picked.
 * Otherwise it launches with the selected account's id. Both paths run a WebAppLaunchTask through
 * openWebAppForAccount.
 */
package atws.activity.portfolio

import account.Account
import androidx.fragment.app.FragmentActivity
import atws.shared.account.BalanceCallback
import atws.shared.account.ExpandableAllocationDisplayMode
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import control.Control
import ssoserver.SsoAction
import utils.OptionalValue

object PortfolioAccountChooser {
    private class AccountChooserCallback(private val activity: FragmentActivity, private val action: SsoAction) : BalanceCallback {
        override fun onCancel() = Unit
        /**
         * A null selection opens nothing, and cancelling is also a no-op, so the page never opens
         * without a chosen account.
         */
        override fun onAccountSelected(account: Account?) {
            if (account != null) {
                openWebAppForAccount(activity, action, account.accountId())
            }
        }

        override fun getAccountGroups(): List<String> =
            Control.instance().allocationHolder().getAccounts().map(Account::getAccountName).toMutableList()
    }

    private fun showAccountChooser(activity: FragmentActivity, action: SsoAction) {
        val builder = Oe2AccountBottomSheetDialogFragment.Builder()
            .setPrimaryAllocations(OptionalValue.ofNullable(Control.instance().selectedAccount()))
            .setHasHeader(true)
            .setDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT)
            .setVisible(false)
        Oe2AccountBottomSheetDialogFragment.showWithBuilder(
            activity.supportFragmentManager,
            builder,
            AccountChooserCallback(activity, action),
        )
    }

    fun launchSsoAction(activity: FragmentActivity, ssoAction: SsoAction) {
        if (!Control.instance().allocationHolder().isEmpty) {
            BaseUIUtil.runWhenReady { showAccountChooser(activity, ssoAction) }
        } else {
            // The id is null when no account is selected, and it is passed on unchanged.
            openWebAppForAccount(activity, ssoAction, Control.instance().selectedAccount()?.accountId())
        }
    }

    private fun openWebAppForAccount(activity: FragmentActivity, action: SsoAction, account: String?) {
        WebAppLaunchTask(activity.supportFragmentManager, action, account, activity).execute()
    }
}
