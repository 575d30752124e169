/*
 * Builds the launch intent for the forecast markets web app and hosts its fragment. The intent
 * carries the fragment's arguments plus a transparency flag, createMainFragment hands those extras
 * back to a new fragment, and onFragmentsChanged prefers that fragment's title for the toolbar.
 */
package atws.activity.melneno.restapiwebapp.forecast.v1

import android.content.Context
import android.content.Intent

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity

class ForecastMarketsWebAppActivity : RestWebAppToolbarActivity() {

    companion object {

        @JvmStatic
        fun newIntent(context: Context, url: String?, params: String?): Intent {
            return Intent(context, ForecastMarketsWebAppActivity::class.java).apply {
                putExtras(ForecastMarketsWebAppFragment.createArguments(url, params))
                putExtra("atws.activity.transparent", true)
            }
        }
    }

    override fun getSubscriptionName(): String = "ForecastMarketsWebAppActivity"

    override fun createMainFragment(): ForecastMarketsWebAppFragment<*> {

        return ForecastMarketsWebAppFragment<RestWebAppSubscription>().apply {
            arguments = intent.extras
        }
    }

    override fun onFragmentsChanged() {
        (mainFragment as ForecastMarketsWebAppFragment<*>?)?.let {
            val title = it.title
            // A non-empty fragment title is shown as HTML; an empty title or a missing fragment
            // falls back to the base handling.
            if (title.isNotEmpty()) {
                setTitleHtml(title)
            } else {
                super.onFragmentsChanged()
            }
        } ?: let {
            super.onFragmentsChanged()
        }
    }
}
