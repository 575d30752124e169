/*
 * Hosts one contract-selector fragment for watchlists. The companion's launch puts the params into
 * an intent under "PARAMS" and starts it through the caller's result launcher. createMainFragment
 * then passes the intent extras to the fragment as its arguments.
 */
package atws.activity.contractselector.watchlist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import atws.activity.base.FragmentHostActivity
import app.watchlist.contractselector.WatchlistContractSelectorParams

class WatchlistContractSelectorActivity : FragmentHostActivity() {

    companion object Starter {
        @JvmStatic
        fun launch(
            context: Context,
            launcher: ActivityResultLauncher<Intent>,
            params: WatchlistContractSelectorParams,
            transparent: Boolean
        ) {
            val intent = Intent(context, WatchlistContractSelectorActivity::class.java).apply {
                // The transparent extra is only added when requested; when false, the intent
                // carries no such key at all.
                transparent.takeIf { it }?.also { putExtra("atws.activity.transparent", true) }
                putExtra("PARAMS", params)
            }
            launcher.launch(intent)
        }
    }

    override fun getSubscriptionName(): String = "WatchlistContractSelectorActivity"

    override fun isSplitLayoutEnabled() = false

    override fun onCreateContent(savedInstanceState: Bundle?) {
        disableHeader()
        return super.onCreateContent(savedInstanceState)
    }

    override fun isThemeable() = true

    override fun isMaxWidthDisabled() = true

    override fun hasAdjustResizeMode() = true

    override fun isImpactApp() = false

    /**
     * Passes the whole extras bundle, so the fragment can read "PARAMS" back when it builds its
     * subscription.
     */
    override fun createMainFragment() = WatchlistContractSelectorFragment.newInstance(intent.extras)
}
