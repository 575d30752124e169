/*
 * Hosts the account details screen by creating its fragment, with the launching intent's extras as
 * arguments, and answering the host framework's layout and theme queries. The subscription the
 * framework asks for comes from that fragment, and the toolbar's navigation view is wired to
 * finish the activity.
 */
package atws.impact.account.details

import android.os.Bundle
import android.view.View
import atws.activity.base.FragmentHostActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription

internal class AccountDetailsActivity : FragmentHostActivity() {
    override fun createMainFragment(): AccountDetailsFragment {
        val fragment = AccountDetailsFragment()
        fragment.arguments = intent.extras
        return fragment
    }

    override fun isThemeable() = true

    override fun getHeaderLayoutRes() = R.layout.window_title_nofyi_privacy_back

    override fun isSplitLayoutEnabled() = false

    override fun onCreateContent(bundle: Bundle?) {
        super.onCreateContent(bundle)
        val toolbar = toolbar
        // With no toolbar, or no navigation view on it, no back handler is attached.
        if (toolbar != null) {
            val navigationView = toolbar.navigationView
            if (navigationView != null) {
                navigationView.setOnClickListener { view ->
                    onBackClick(this, view)
                }
            }
        }
    }

    override fun isMaxWidthDisabled() = true

    override fun isImpactApp() = false

    /**
     * Throws if no main fragment exists yet, so this depends on createMainFragment having already
     * run.
     */
    override fun getSubscription4(): BaseSubscription =
        (getMainFragment()!! as AccountDetailsFragment).getOrCreateSubscription()

    override fun loggerName() = "AccountDetailsActivity"

    companion object {
        fun onBackClick(activity: AccountDetailsActivity, view: View) {
            activity.finish()
        }
    }
}
