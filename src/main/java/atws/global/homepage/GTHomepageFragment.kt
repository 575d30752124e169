/*
 * Home screen fragment that picks its title layout and title text from the account's FA flag and
 * the app's HSBC, demo and paper modes.
 */
package atws.global.homepage

import atws.app.R
import atws.impact.homepage.BaseImpactHomepageFragment
import control.AppType
import control.Control
import resources.AndroidResources

class GTHomepageFragment : BaseImpactHomepageFragment() {

    /**
     * For FA accounts the HSBC layout wins first, then the demo layout, then the parent's layout
     * in live mode. Paper FA accounts and every non-FA account get root_screen_title.
     */
    override fun getTitleLayoutRes(): Int {
        val control = Control.getInstance()
        val isFA = control.allocationHolder.isFa()
        return when {
            isFA && AppType.hsbc() -> R.layout.hsbc_home_screen_title
            isFA && Control.isDemoMode() -> R.layout.global_trader_wl_home_screen_title
            isFA && !Control.isPaperMode() -> super.getTitleLayoutRes()
            else -> R.layout.root_screen_title
        }
    }

    /**
     * Paper mode outside demo shows the HOMEPAGE string; every other mode uses the parent's title.
     */
    override fun getTitle(): String = if (Control.isPaperMode() && !Control.isDemoMode()) {
        AndroidResources.getString(R.string.HOMEPAGE)
    } else {
        super.getTitle()
    }

    override fun logTag() = "GTHomepageFragment"
}
