/*
 * Binds the portfolio page's deposit, withdraw, brameVik and convert buttons to click handlers.
 * Every handler goes through runWithActivity, so nothing happens while the host fragment has no
 * activity. Each handler then opens a deposit sheet, an SSO withdrawal link, the
 * close-all-positions screen or a currency sheet, depending on account permissions. After that it
 * tells the ConfigMenuSupport through onMenuShown.
 */
package atws.activity.portfolio

import android.app.Activity
import android.view.View
import android.widget.Toast
import atws.activity.base.BaseActivity
import atws.activity.closeallpositions.CloseAllPositionsActivity
import atws.activity.deposit.DepositBottomSheetFragment
import atws.activity.fxconversion.ConvertOrCloseCurrencyBottomSheetFragment
import atws.app.R
import atws.shared.activity.configmenu.ConfigMenuSupport
import atws.shared.activity.configmenu.PageConfigContext
import atws.shared.util.ObjectCallback
import l10n.L10N
import links.LinksDescriptor
import links2.LinkButtons
import links.LinkType
import app.sso.SsoAuthenticator
import utils.AccessUtils

class PortfolioActionButtons(private val fragment: BasePortfolioFragment<*>) : PageConfigContext.ButtonsBinder {
    override fun bindButtons(container: View, configurable: ConfigMenuSupport) {
        // Deposit and withdraw are bound through LinkButtons together with their transfer-funds
        // link descriptors, while the brameVik and convert buttons get plain click listeners.
        val depositListener = View.OnClickListener { onDepositClicked(configurable, it) }
        LinkButtons.bindById(container, R.id.depositButton, LinksDescriptor.TRANSFER_FUNDS_DEPOSIT, depositListener)

        val withdrawListener = View.OnClickListener { onWithdrawClicked(configurable, it) }
        LinkButtons.bindById(container, R.id.withdrawButton, LinksDescriptor.TRANSFER_FUNDS_WITHDRAWAL, withdrawListener)

        val brameVikClickListener = View.OnClickListener { onBrameVikClicked(configurable, it) }
        // findViewById may return null, so a layout without this button is skipped silently; the
        // same holds for the convert button below.
        container.findViewById<View?>(R.id.brameVikButton)?.apply {
            setOnClickListener(brameVikClickListener)
        }

        val convertClickListener = View.OnClickListener { onConvertClicked(configurable, it) }
        container.findViewById<View?>(R.id.convertButton)?.apply {
            setOnClickListener(convertClickListener)
        }
    }

    private fun onDepositClicked(configurable: ConfigMenuSupport, view: View) {
        runWithActivity { openDeposit(configurable, it) }
    }

    private fun openDeposit(configurable: ConfigMenuSupport, activity: Activity?) {
        DepositBottomSheetFragment.showDepositOptions(activity!!)
        configurable.onMenuShown()
    }

    private fun onWithdrawClicked(configurable: ConfigMenuSupport, view: View) {
        runWithActivity { startWithdraw(it) }
        // Unlike the other handlers, onMenuShown runs here after runWithActivity returns, so it is
        // called even when the fragment has no activity.
        configurable.onMenuShown()
    }

    /**
     * Withdrawal needs financial outbound access; without it a long toast reports the withdraw
     * feature as unavailable for the account.
     */
    private fun startWithdraw(activity: Activity?) {
        if (AccessUtils.hasFinancialOutbound()) {
            SsoAuthenticator.requestUrlViaLinks(activity, LinkType.WITHDRAWAL)
        } else {
            Toast.makeText(
                activity,
                L10N.format(R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT, L10N.getString(R.string.WITHDRAW)),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun onBrameVikClicked(configurable: ConfigMenuSupport, view: View) {
        runWithActivity { brameVik(configurable, it) }
    }

    /**
     * Two gates apply in order: trading must be enabled, then a financial account must be active,
     * and only then does the close-all-positions screen launch. The cast requires the host
     * activity to be a BaseActivity.
     */
    private fun brameVik(configurable: ConfigMenuSupport, activity: Activity?) {
        if (AccessUtils.isTradingEnabled()) {
            if (AccessUtils.isFinancialAccountActive()) {
                CloseAllPositionsActivity.launch(activity as BaseActivity)
            } else {
                Toast.makeText(activity, R.string.CLOSE_POSITIONS_PLEASE_SELECT_ACCOUNT_WARNING, Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(
                activity,
                L10N.format(R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT, L10N.getString(R.string.CLOSE_POSITIONS)),
                Toast.LENGTH_LONG
            ).show()
        }
        // onMenuShown is reached on all three branches, including the two warning toasts.
        configurable.onMenuShown()
    }

    private fun onConvertClicked(configurable: ConfigMenuSupport, view: View) {
        runWithActivity { openConvert(configurable, it) }
    }

    private fun openConvert(configurable: ConfigMenuSupport, activity: Activity?) {
        // The sheet is shown with the portfolio fragment's child fragment manager, so it belongs
        // to this fragment rather than to the activity.
        ConvertOrCloseCurrencyBottomSheetFragment.show(fragment.childFragmentManager, activity!!, "clspcsh")
        configurable.onMenuShown()
    }

    /**
     * The callback is skipped when fragment.activity is null, which happens before the fragment
     * attaches or after it detaches.
     */
    fun runWithActivity(callback: ObjectCallback<Activity>) {
        fragment.activity?.let { callback.onResult(it) }
    }
}
