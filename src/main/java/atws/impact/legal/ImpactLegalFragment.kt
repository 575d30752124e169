/*
 * Shows legal content as a REST API web app of type RestApi_SSO, with back navigation handled
 * natively rather than by the web app.
 */
package atws.impact.legal

import atws.activity.base.StateFlags
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams
import app.impact3.ImpactLegalSubscription
import melneno.WebAppType

class ImpactLegalFragment : RestWebAppFragment<ImpactLegalSubscription>() {

    override fun isBackHandledByWebApp() = false
    override fun isRestApiWebApp() = true
    override fun getBackNavigationType() = StateFlags.NATIVE_BACK
    override fun webAppType(): WebAppType =  WebAppType.RestApi_SSO

    override fun createWebAppSubscription(key: SubscriptionKey, params: WebAppParams?): ImpactLegalSubscription {
        // Null params fall back to a default WebAppParams, so the subscription always gets a
        // non-null value.
        return ImpactLegalSubscription(key, params ?: WebAppParams())
    }

    override fun getSubscriptionName(): String = "ImpactLegalFragment"
}
