/*
 * Builds the launch URL for a full-screen, transparent web page that uses hash navigation and is
 * tied to the ADS_MANAGER web app name. The subscription plugs AdsRestUrlLogic in through
 * createUrlLogic. That logic appends "#" to the base URL and adds two query parameters to the URL
 * composed by its parent: an encoded capability value and an ad size picked from the screen
 * density.
 */
package app.ads

import atws.activity.melneno.restapiwebapp.NamedRestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import app.nav.AppFacade
import ssoserver.RestWebAppSsoParamsMgr
import atws.shared.util.AppLogger
import utils.ByteEncoder
import utils.UrlBuilder
import melneno.RestWebAppName

class AdsSubscription(key: BaseSubscription.SubscriptionKey, appInitData: WebAppParams?) :
    RestWebAppSubscription(key, appInitData) {

    companion object {}

    override fun getSubscriptionName(): String {
        return "AdsSubscription"
    }

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return AdsRestUrlLogic()
    }

    /**
     * Special URL logic to build ADS url
     */
    inner class AdsRestUrlLogic : NamedRestWebAppUrlLogic(this@AdsSubscription, RestWebAppName.ADS_MANAGER) {

        override fun usesHashNavigation(): Boolean {
            return true
        }

        override fun isFullScreen(): Boolean {
            return true
        }

        override fun isTransparent(): Boolean {
            return true
        }

        /**
         * Runs the parent's preparation first, then adds "#" after its base URL.
         */
        override fun prepareInitData(initData: WebAppParams): WebAppParams {
            val params = super.prepareInitData(initData)
            params.baseUrl = params.baseUrl + "#"
            return params
        }

        override fun composeURL(holder: RestWebAppSsoParamsMgr.ParamsHolder): StringBuilder {
            return super.composeURL(holder).also { url ->
                UrlBuilder.appendParam(
                    url, "capability",
                    java.net.URLEncoder.encode(ByteEncoder.encode(byteArrayOf(-127)).let {
                        String(it)
                    }, "utf-8")
                )
                val densityDpi = AppFacade.getPlatformAccess().getContext().getResources().getDisplayMetrics().densityDpi
                // Only densities strictly above 320 get the larger size: 480 dpi requests 960x300,
                // while exactly 320 dpi requests 640x200.
                val adSize = if(densityDpi > 320)"960x300" else "640x200"
                AppLogger.logDebug("Device density dpi: $densityDpi, requesting ad with size $adSize")
                UrlBuilder.appendParam(
                    url, "size",
                    adSize
                )
            }
        }

    }
}
