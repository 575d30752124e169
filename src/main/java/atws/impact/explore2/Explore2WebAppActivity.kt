/*
 * Activity that shows Explore 2 inside an ImpactExplore2ContainerFragment and takes its toolbar
 * title and subtitle from that container. createIntent puts the relative URL and extra parameters
 * into the intent, and createMainFragment hands the intent extras to the container as its
 * arguments.
 */
package atws.impact.explore2

import android.content.Context
import android.content.Intent
import atws.activity.melneno.restapiwebapp.RestWebAppActivity
import atws.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector
import atws.shared.web.WebAppParams

class Explore2WebAppActivity : RestWebAppActivity() {

    override fun onFragmentsChanged() {
        val impactExploreWebAppFilterContainerFragment =
            mainFragment as BaseContainerForWebAppWithAccountSelector<*>?
        if (impactExploreWebAppFilterContainerFragment != null) {
            setHeader(
                impactExploreWebAppFilterContainerFragment.title,
                impactExploreWebAppFilterContainerFragment.subtitle,
            )
        } else {
            super.onFragmentsChanged()
        }
    }

    override fun createMainFragment(): BaseContainerForWebAppWithAccountSelector<*> {
        val f = ImpactExplore2ContainerFragment()
        // The extras, including the URL data put by createIntent, become the container's
        // arguments, and ImpactExplore2ContainerFragment passes them on to its
        // Explore2WebAppFragment child.
        f.arguments = intent.extras
        return f
    }

    override fun isImpactApp(): Boolean = false

    override fun getSubscriptionName(): String = "Explore2WebAppActivity"

    companion object FACTORY {
        @JvmStatic
        fun createIntent(
            context: Context,
            relUrl: String?,
            extraParams: String?,
        ): Intent {
            val intent = Intent(context, Explore2WebAppActivity::class.java)
            val urlData = WebAppParams()
            urlData.setRelUrl(relUrl)
            // The extra parameters are stored through the formatted setter, while the relative URL
            // is stored as given.
            urlData.setExtraParamsFormatted(extraParams)
            intent.putExtra("atws.activity.webapp.url.data", urlData)
            intent.putExtra("atws.activity.transparent", true)
            return intent
        }
    }
}
