/*
 * Opens the news web page with "news" as the default relative URL, and can merge saved web app
 * parameters from a Bundle into its current ones.
 */
package app.news

import android.os.Bundle
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.WebHtmlUtil
import atws.shared.web.WebAppParams

class NewsSubscription(key: BaseSubscription.SubscriptionKey, initData: WebAppParams) : SearchableNewsBase(
    key, initData
) {
    override fun createUrlLogic(): SearchableNewsBase.SearchableNewsSubscription {
        val initData: WebAppParams = webAppInitData()
        initData.apply {
            setRelUrl(relUrl ?: "news") // set the default relative url if it was not supplied by the caller
        }
        return SearchableNewsBase.SearchableNewsSubscription(this, initData)
    }

    /**
     * Returns false and changes nothing when WebHtmlUtil finds no URL data. Otherwise it merges
     * that data into the object returned by webAppInitData, with the flag true, and returns true.
     */
    fun restoreFromBundle(bundle: Bundle?): Boolean {
        val restored = WebHtmlUtil.getWebAppUrlData(bundle) ?: return false
        webAppInitData().mergeFrom(restored, true)
        return true
    }

    override fun getSubscriptionName(): String = "NewsSubscription"
}
