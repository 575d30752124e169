/*
 * Supplies the web-app subscription for the DISCOVER REST web app. Its URL logic adds the
 * container id, A/B feature flags and a font size to the page's query string. createUrlLogic
 * passes the subscription itself as the host and hands the container id through unchanged. The
 * logic asks to use the cache and requires a connection.
 */
package discover

import atws.activity.melneno.WebDrivenHost
import atws.activity.melneno.restapiwebapp.NamedRestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import resources.AndroidResources
import utils.FeaturesHelper
import melneno.RestWebAppName

class DiscoverSubscription(key: BaseSubscription.SubscriptionKey, scope: WebAppParams?, private val containerId: String) : RestWebAppSubscription(key, scope) {
    override fun getSubscriptionName() = "DiscoverSubscription"

    public override fun createUrlLogic(): RestWebAppUrlLogic = DiscoverUrlLogic(this, containerId)

    class DiscoverUrlLogic(webappSubscription: WebDrivenHost, private val containerId: String) : NamedRestWebAppUrlLogic(webappSubscription, RestWebAppName.DISCOVER) {
        override fun shouldUseCache(): Boolean = true

        override fun prepareInitData(initData: WebAppParams): WebAppParams {
            val scope = super.prepareInitData(initData)
            // If the base params have no query map, a new one is made. The setUriQuery call below
            // stores it back so these keys reach the URL, and put replaces any values already
            // under them.
            val uriQuery = scope.getUriQuery() ?: HashMap<Any?, Any?>(2)

            uriQuery.put("container_id", containerId)
            uriQuery.put("abfeatures", FeaturesHelper.instance().abFeatures())
            // The font size is sent as the string form of the window-title text-size dimension.
            uriQuery.put("font_size", AndroidResources.getDimension(R.dimen.window_title_text_size).toString())
            scope.setUriQuery(uriQuery)
            return scope
        }

        override fun requiresConnection(): Boolean = true

        companion object
    }
}
