/*
 * Opens the news language settings web page, defaulting the relative URL to "languages" when none
 * was given.
 */
package app.news

import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams

class NewsLanguageSettingsSubscription(key: BaseSubscription.SubscriptionKey, initData: WebAppParams) : SearchableNewsBase(
    key, initData
) {
    override fun getSubscriptionName(): String = "NewsLanguageSettingsSubscription"

    /**
     * A relUrl already set by the caller is kept, and only a null one is replaced. The object
     * returned by webAppInitData is changed in place and then handed to the logic.
     */
    override fun createUrlLogic(): SearchableNewsBase.SearchableNewsSubscription {
        val initData: WebAppParams = webAppInitData()
        initData.apply {
            setRelUrl(relUrl ?: "languages")
        }
        return SearchableNewsBase.SearchableNewsSubscription(this, initData)
    }
}
