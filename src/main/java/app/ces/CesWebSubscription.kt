/*
 * Opens a web app subscription for one effort score survey, using the trigger string as the config
 * id. Its URL logic adds type=effort and an encoded payload from CesConfigManager.createConfigJson
 * to the query. Attaching an activity, or receiving a "refetchConfig" message, refetches the
 * configs and dismisses the survey fragment.
 */
package app.ces

import atws.activity.base.BaseActivity
import atws.activity.customereffortscore.CustomerEffortScoreWebAppFragment
import atws.activity.melneno.WebDrivenHost
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.EncodingUtils
import utils.UrlBuilder
import melneno.RestWebAppName

class CesWebSubscription constructor(key: BaseSubscription.SubscriptionKey, val cesTrigger: String) : RestWebAppSubscription(key, null) {

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return CesUrlLogic (this, cesTrigger)
    }

    override fun getSubscriptionName(): String {
        return "ImpactCustomerEffortScoreSubscription"
    }

    class CesUrlLogic(webSubscription: WebDrivenHost, private val cesConfigurationId: String) : RestWebAppInitDataLogic(webSubscription, RestWebAppName.CES_and_RATING2, null) {

        override fun composeURL(holder: RestWebAppSsoParamsMgr.ParamsHolder): StringBuilder {
            val queryPart = super.composeURL(holder)
            UrlBuilder.appendParam(queryPart, "type", "effort")
            // The payload carries the current time, so each composed URL differs.
            UrlBuilder.appendParam(queryPart, "cesProvision", getEncodedConfig())
            return queryPart
        }

        fun getEncodedConfig(): String = EncodingUtils.encode(CesConfigManager.createConfigJson(config = cesConfigurationId).toString())

        override fun hasUniqueUrlParams(): Boolean {
            return true
        }
    }

    override fun onActivityAttached(activity: BaseActivity) {
        reloadConfig(false)
    }

    override fun processMessage(rawMessage: JSONObject, actStr: String?): String? {
        if ("refetchConfig" == actStr) {
            (activity as BaseActivity?)?.let {
                // Passes true so the dialog closes after the update, unlike the attach path, which
                // passes false. With no activity nothing is reloaded, yet null is still returned
                // and the base class is skipped.
                reloadConfig(true)
            }
            return null //We already processed all info we should do nothing.
        }

        return super.processMessage(rawMessage, actStr)
    }

    /**
     * fetchConfigs clears the stored configs and only starts the request. dismissAndNotify runs
     * right after it without waiting for the result. Nothing happens when no fragment is attached,
     * and a null context skips only the fetch.
     */
    fun reloadConfig(closeDialogAfterUpdate: Boolean) {
        (fragment() as CustomerEffortScoreWebAppFragment?)?.let {
            it.context?.let { CesConfigManager.fetchConfigs(it) }
            it.dismissAndNotify(closeDialogAfterUpdate)
        }
    }
}
