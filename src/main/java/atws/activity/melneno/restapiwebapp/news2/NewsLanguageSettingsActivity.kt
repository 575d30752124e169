/*
 * Launches a toolbar activity that hosts the news language settings fragment. It forwards its
 * intent extras as the fragment's arguments and picks the header layout by app type.
 */
package atws.activity.melneno.restapiwebapp.news2

import android.content.Context
import android.content.Intent
import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity
import atws.app.R
import control.AppType

class NewsLanguageSettingsActivity : RestWebAppToolbarActivity() {

    override fun loggerName() = "NewsLanguageSettingsActivity"

    override fun isImpactApp() = false

    override fun createMainFragment() = NewsLanguageSettingsFragment().apply {
        arguments = intent.extras
    }

    /**
     * Impact builds use the back header without FYI, and all other builds use the back header
     * without feedback.
     */
    override fun getHeaderLayoutRes(): Int = if (AppType.impact()) {
        R.layout.window_title_nofyi_back
    } else {
        R.layout.window_title_nofeedback_back
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, NewsLanguageSettingsActivity::class.java)
        }
    }
}
