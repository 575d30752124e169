/*
 * Supplies the news language settings fragment with its title resource and its subscription.
 */
package atws.activity.melneno.restapiwebapp.news2

import app.news.NewsLanguageSettingsSubscription
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams

class NewsLanguageSettingsFragment : BaseNewsFragment<NewsLanguageSettingsSubscription>() {
    override fun loggerName() = "NewsLanguageSettingsFragment"

    override fun getTitleResId() = R.string.LANGUAGE

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, subscrParams: WebAppParams?): NewsLanguageSettingsSubscription {
        // A null parameter set is replaced with an empty WebAppParams, so the subscription always
        // receives a non-null instance.
        return NewsLanguageSettingsSubscription(key, subscrParams ?: WebAppParams())
    }
}
