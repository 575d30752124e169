/*
 * Hosts a single UnlimitedTradesFragment for one instrument's trades. newIntent packs the
 * instrument, account, symbol, order id and display flags into extras. onCreateContent reads the
 * account and symbol back from those extras to fill the header, and createMainFragment hands the
 * same extras to the fragment as its arguments.
 */
package atws.activity.trades.unlimited

import account.AllocationDataHolder
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import atws.activity.base.FragmentHostActivity
import atws.app.R
import control.Control

class UnlimitedTradesActivity : FragmentHostActivity() {

    override fun onCreateContent(savedInstanceState: Bundle?) {
        super.onCreateContent(savedInstanceState)
        // Without extras the header setup is skipped, and the account view and title keep their
        // layout defaults.
        val extras = intent.extras ?: return

        val accountText = requireViewById<TextView>(R.id.read_only_account_textview)
        // The account line appears only in multi-account setups; if the code is not found,
        // displayName is null and the text is cleared.
        if (!Control.instance().allocationHolder().isSingleAccountSetup()) {
            val accountCode = extras.getString("atws.act.order.account")
            val account = AllocationDataHolder.findAccount(accountCode)
            accountText.text = account?.displayName()
        } else {
            accountText.visibility = View.GONE
        }

        extras.getString("atws.activity.symbol")?.let { symbol ->
            toolbar?.setTitleText(symbol)
        }
    }

    override fun createMainFragment(): UnlimitedTradesFragment {
        return UnlimitedTradesFragment().apply {
            // The fragment receives the whole extras Bundle, so the conidExchange and orderId set
            // in newIntent reach it here.
            arguments = intent.extras
        }
    }

    override final fun isThemeable(): Boolean = true

    override final fun supportsTooltips(): Boolean = true

    override final fun getHeaderLayoutRes(): Int = R.layout.window_title_nofeedback_back

    override final fun onNavMenuClick(view: View?) {
        onBackPressed()
    }

    override final fun getContentLayoutResId(): Int = R.layout.single_fragment_watermark_top

    override final fun getSubscriptionName(): String = "UnlimitedTradesActivity"

    companion object {

        @JvmStatic
        fun newIntent(context: Context, conidExchange: String?, account: String?, symbol: String?, orderId: Long): Intent {
            // These keys must match the strings read back in onCreateContent, such as the account
            // and symbol keys.
            val params = Bundle()
            params.putBoolean("open_in_root", true)
            params.putString("atws.activity.conidExchange", conidExchange)
            params.putString("atws.act.order.account", account)
            params.putString("atws.activity.symbol", symbol)
            params.putLong("atws.act.order.orderId", orderId)
            params.putBoolean("atws.activity.transparent", true)
            val intent = Intent(context, UnlimitedTradesActivity::class.java)
            intent.putExtras(params)
            return intent
        }
    }
}
