/*
 * Builds the intent for a toolbar web-app screen that shows disclosures, and hands that intent's
 * extras to the main fragment once the activity runs. The URL, title and extra parameters travel
 * together in one WebAppParams extra.
 */
package atws.activity.melneno.restapiwebapp.disclosures

import resources.StringResources
import android.content.Context
import android.content.Intent
import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity
import atws.app.R
import atws.shared.web.WebAppParams

class DisclosuresActivity : RestWebAppToolbarActivity() {

    override fun getSubscriptionName(): String = "DisclosuresActivity"

    override fun createMainFragment(): DisclosuresFragment =
        DisclosuresFragment().apply { arguments = intent?.extras }

    companion object {
        @JvmStatic
        fun createIntent(
            context: Context,
            relUrl: String?,
            extraParamsFormatted: String?,
            title: String?
        ): Intent {
            val intent = Intent(context, DisclosuresActivity::class.java)
            intent.putExtra(
                "atws.activity.webapp.url.data",
                WebAppParams().apply {
                    // A null title falls back to the localized disclosure string, while an empty
                    // title is kept as given.
                    setTitle(title ?: StringResources.getString(R.string.DISCLOSURE))
                    // Null or blank URL and parameter values are skipped, so WebAppParams keeps
                    // whatever it holds by default.
                    relUrl?.takeIf { it.isNotBlank() }?.let { setRelUrl(it) }
                    extraParamsFormatted?.takeIf { it.isNotBlank() }?.let { setExtraParamsFormatted(it) }
                }
            )
            return intent
        }
    }
}
