/*
 * Screen that hosts the fragment from ManageWatchlistsFragment.newInstance(), with split layout
 * and max width turned off and theming turned on, and that closes like a back press when the nav
 * menu is tapped.
 */
package atws.activity.quotes.managewatchlist

import android.app.Activity
import android.content.Intent
import android.view.View
import atws.activity.base.FragmentHostActivity

class ManageWatchlistsActivity : FragmentHostActivity() {
    public override fun getSubscriptionName(): String = "ManageWatchlistsActivity"

    override fun isSplitLayoutEnabled(): Boolean = false

    override fun createMainFragment(): ManageWatchlistsFragment = ManageWatchlistsFragment.newInstance()

    override fun isThemeable(): Boolean = true

    override fun isMaxWidthDisabled(): Boolean = true

    override fun isImpactApp(): Boolean = false

    /**
     * The nav menu button gets the same handling as the back key.
     */
    override fun onNavMenuClick(view: View) {
        onBackPressed()
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity) {
            // Launched only through this helper, with no extras on the Intent.
            activity.startActivity(Intent(activity, ManageWatchlistsActivity::class.java))
        }
    }
}
