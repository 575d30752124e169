/*
 * Hosts the alerts list screen as a single fragment that receives the launching intent's extras as
 * its arguments, under a custom title bar whose navigation button acts as back.
 */
package atws.activity.alerts

import android.view.View
import atws.activity.base.FragmentHostActivity
import atws.activity.base.GuardedActivity
import atws.app.R

class Alerts2ListActivity : FragmentHostActivity(), GuardedActivity {

    override fun createMainFragment(): Alerts2ListFragment {
        return Alerts2ListFragment().apply { arguments = intent.extras }
    }

    override fun hasPendingWork(): Boolean = false
    override fun isThemeable(): Boolean = true
    override fun getSubscriptionName(): String = "Alerts2ListActivity"
    override fun hasAdjustResizeMode(): Boolean = true

    override fun getHeaderLayoutRes(): Int {
        return R.layout.window_title_alerts_v2_list
    }

    override fun onNavMenuClick(view: View) {
        onBackPressed()
    }
}
