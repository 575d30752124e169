/*
 * Base settings activity that shows settings screens in a navigation host fragment and fixes
 * several layout flags. Dialog creation, toolbar titles and back navigation are all tied to that
 * host. Subclasses must call setupNavigation once the nav host view exists, because both the
 * destination listener and the toolbar back handlers are registered there.
 */
package app.settings

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.Navigation
import atws.activity.base.BaseFragmentActivity
import atws.activity.config.BaseCommonSettingFragment
import atws.app.R
import atws.shared.activity.config.Refreshable

abstract class SettingsActivity2 : BaseFragmentActivity(), Refreshable {

    override fun isSplitLayoutEnabled(): Boolean {
        return false
    }

    override fun isThemeable(): Boolean {
        return true
    }

    override fun isMaxWidthDisabled(): Boolean {
        return true
    }

    override fun isImpactApp(): Boolean {
        return false
    }

    /**
     * First asks the nav host's primary fragment to build the dialog, and falls back to the
     * superclass when there is no host, the fragment isn't a BaseCommonSettingFragment, or it
     * returns null.
     */
    override fun onCreateDialog(dialogId: Int, args: Bundle?): Dialog? {
        var dialog: Dialog? = null
        val hostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)

        if (hostFragment != null) {
            val currentFragment = hostFragment.childFragmentManager.primaryNavigationFragment

            if (currentFragment is BaseCommonSettingFragment) {
                dialog = currentFragment.createDialog(dialogId, args, this)
            }
        }

        return dialog ?: super.onCreateDialog(dialogId, args)
    }

    fun setupNavigation() {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)

        navController.addOnDestinationChangedListener { controller, destination, arguments ->
            onDestinationChanged(controller, destination, arguments)
        }

        // Each toolbar's navigation icon acts as back, so the same handler is set on every toolbar
        // that has a navigation view.
        getToolbars().forEach { toolbar ->
            toolbar.getNavigationView()?.setOnClickListener { view ->
                onNavigationClick(view)
            }
        }
    }

    private fun onDestinationChanged(controller: NavController, destination: NavDestination, args: Bundle?) {
        updateToolbarTitle(destination, controller)
    }

    open fun updateToolbarTitle(destination: NavDestination, controller: NavController) {
        // label is nullable; a missing label gives an empty title.
        getToolbars().forEach { toolbar ->
            toolbar.setTitleText(destination.label?.toString() ?: "")
        }
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }
}
