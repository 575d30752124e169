/*
 * Configures a web-app subscription for RestWebAppName.DISCLOSURES: it passes its key and
 * WebAppParams to RestWebAppSubscription and supplies URL logic built from RestWebAppInitDataLogic
 * over the same init data. The anonymous logic returns false from every feature flag it overrides
 * (polling, session, secure, caching, refresh, retry, header and login), so none of these is on
 * for this web app whatever the base class would choose.
 */
package disclosures

import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams
import melneno.RestWebAppName

class DisclosuresSubscription(
    key: SubscriptionKey,
    initData: WebAppParams
) : RestWebAppSubscription(
    key,
    initData
) {
    override fun getSubscriptionName(): String {
        return "DisclosuresSubscription"
    }

    override fun createUrlLogic(): RestWebAppUrlLogic {
        // Passes this subscription as owner and the constructor's initData, so the URL logic works
        // from the same WebAppParams given at construction; its log name is kept distinct from
        // getSubscriptionName's value.
        return object : RestWebAppInitDataLogic(this,
            RestWebAppName.DISCLOSURES,
            initData) {

            override fun isPollingEnabled(): Boolean {
                return false
            }

            override fun isSessionRequired(): Boolean {
                return false
            }

            override fun isSecureEnabled(): Boolean {
                return false
            }

            override fun isCachingEnabled(): Boolean {
                return false
            }

            override fun isRefreshEnabled(): Boolean {
                return false
            }

            override fun isRetryEnabled(): Boolean {
                return false
            }

            override fun isHeaderRequired(): Boolean {
                return false
            }

            override fun isLoginRequired(): Boolean {
                return false
            }

            override fun getLogName(): String {
                return "DisclosuresSubscription.CombinatorLinkRequesterURLLogic"
            }
        }
    }
}
