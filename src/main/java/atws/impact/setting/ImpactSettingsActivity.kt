/*
 * Hosts the impact settings screens inside a navigation host fragment and adapts the toolbar to
 * them. onCreateContent sets the container type and layout, and binds contentView2 and
 * appBarLayout before calling the base setup. After that it sets the shrinking toolbar and wires
 * navigation. refresh reaches into whichever destination fragment is current, and toolbar title
 * updates also expand the collapsing header.
 */
package atws.impact.setting

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentActivity
import atws.app.R
import app.settings.SettingsActivity2

/**
 * Shows impact settings.
 */
class ImpactSettingsActivity : SettingsActivity2() {
    override fun loggerName() = "ImpactSettingsActivity"


    override fun onCreateContent(bundle: Bundle?) {
        setContainerType(BaseActivity.ContainerType.IMPACT)
        setContentView(R.layout.impact_settings)
        // These fields are assigned before super.onCreateContent, so they are already set when the
        // base setup runs.
        contentView2 = findViewById(R.id.nav_host_fragment)
        appBarLayout = findViewById<ViewGroup>(R.id.appBarLayout)
        findViewById<View>(R.id.watermark_sub_panel).visibility = View.GONE
        super.onCreateContent(bundle)

        setToolbarBehavior(BaseFragmentActivity.ToolbarBehavior.SHRINK, true)
        setupNavigation()
    }

    override fun getHeaderLayoutRes(): Int = R.layout.window_title_impact_simple_collapsible_noprivacy

    override fun refresh() {
        // Walks from the nav host to its child manager's primary navigation fragment; a null
        // anywhere along the chain makes refresh do nothing.
        val fragmentNavHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        val navFragmentManager = fragmentNavHost?.childFragmentManager
        val navFragment = navFragmentManager?.primaryNavigationFragment
        // Only the security settings destination reacts, by refreshing its two-factor item.
        if (navFragment is ImpactSecuritySettingFragment) {
            navFragment.refreshTwoFactorItem()
        }
    }

    override fun updateToolbarTitle(
        destination: NavDestination, navController: NavController) {
        super.updateToolbarTitle(destination, navController)
        // A previous back stack entry means this is not the first destination, so the collapsing
        // header is expanded with animation when moving deeper.
        if (navController.previousBackStackEntry != null) {
            getCollapsingLayout()?.setExpanded(true, true)
        }
    }
}
