/*
 * Shows the NEWS4_LIST web app through a retained fragment. createSubscription builds the nested
 * News4ListSubscription. That subscription's createUrlLogic supplies a News4ListUrlLogic bound to
 * the NEWS4_LIST web app name and to the subscription's own init data. The URL logic requires SSO
 * and answers false for addThemeParam.
 */
package atws.activity.melneno.restapiwebapp.news4

import android.os.Bundle
import atws.activity.melneno.WebDrivenHost
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import org.json.JSONException
import melneno.RestWebAppName
import melneno.WebAppType

class News4ListFragment : RestWebAppFragment<News4ListFragment.News4ListSubscription>() {

    override fun getSubscriptionName() = "News4ListFragment"

    override fun getWebAppType() = WebAppType.RestApi_SSO_JSI

    fun supportsPullToRefresh() = true

    @Throws(JSONException::class)
    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        super.onCreateGuarded2(savedInstanceState)
        // Retaining the instance keeps the fragment and its fields across configuration changes.
        retainInstance = true
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, subscrParams: WebAppParams?): News4ListSubscription {
        return News4ListSubscription(key, subscrParams)
    }

    class News4ListSubscription(key: BaseSubscription.SubscriptionKey, params: WebAppParams?) : RestWebAppSubscription(key, params) {

        override fun getSubscriptionName() = "NewsList4Subscription"

        /**
         * The subscription passes itself as the host and its initData as the URL logic's
         * parameters.
         */
        override fun createUrlLogic(): RestWebAppUrlLogic = News4ListUrlLogic(this, initData)

        class News4ListUrlLogic(webappSubscription: WebDrivenHost, params: WebAppParams?) :
            RestWebAppInitDataLogic(webappSubscription, RestWebAppName.NEWS4_LIST, params) {

            override fun getLogicName() = "News4ListURLLogic"

            // Requiring SSO here lines up with the RestApi_SSO_JSI type that the fragment reports
            // in getWebAppType.
            override fun isSsoRequired() = true

            override fun addThemeParam() = false

            fun showExtraModifiers() = false
        }
    }
}
