/*
 * Hosts the investment themes web app in a toolbar activity. createIntent packs the relative URL,
 * the formatted extra params and a localized title into a WebAppParams extra. createMainFragment
 * then hands the launching intent's extras to a new InvestmentThemesFragment as its arguments.
 */
package atws.activity.melneno.restapiwebapp.invthemes

import resources.StringResources
import android.content.Context
import android.content.Intent
import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity
import atws.app.R
import atws.shared.web.WebAppParams

class InvestmentThemesActivity : RestWebAppToolbarActivity() {

    override fun loggerName() = "InvestmentThemesActivity"

    override fun createMainFragment() = InvestmentThemesFragment().also {
        // Forwarding the intent extras is how the WebAppParams stored by createIntent reach the
        // fragment.
        it.arguments = intent.extras
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, relUrl: String?, extraParams: String?): Intent =
            Intent(context, InvestmentThemesActivity::class.java).also { intent ->
                val data = WebAppParams().also {
                    it.relUrl = relUrl
                    it.setExtraParamsFormatted(extraParams)
                    // The title string is looked up when the intent is built, so it uses the
                    // resources current at that moment.
                    it.title = StringResources.getString(R.string.INVESTMENT_THEMES_TITLE)
                }
                intent.putExtra("atws.activity.webapp.url.data", data)
                intent.putExtra("atws.activity.transparent", true)
            }
    }
}
