/*
 * Hosts the transfers page fragment in a themeable activity whose back-style header button calls
 * onBackPressed. The subscription name is the class's simple name.
 */
package atws.activity.transfers

import android.view.View
import atws.activity.base.FragmentHostActivity
import atws.app.R

class TransfersPageActivity : FragmentHostActivity() {
    override fun createMainFragment(): TransfersPageFragment {
        // The fragment receives the launching intent's extras as its arguments.
        return TransfersPageFragment().apply { arguments = intent.extras }
    }

    override fun isThemeable(): Boolean = true

    override fun getHeaderLayoutRes(): Int = R.layout.window_title_nofeedback_back

    override fun onNavMenuClick(view: View) {
        onBackPressed()
    }

    override fun getSubscriptionName(): String = TransfersPageActivity::class.java.simpleName
}
