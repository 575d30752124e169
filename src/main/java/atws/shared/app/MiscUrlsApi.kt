/*
 * Fetches a map of named URLs from a URL delivery service and hands it to a ConfigListener.
 * updateMiscUrls builds headers describing the app and an address with one alias parameter per
 * requested alias, then queues the request on the shared HttpRequester. The callback records
 * success or failure in ConfigStorage and informs the listener.
 */
package atws.shared.app

import atws.shared.persistent.ConfigStorage
import app.buildinfo.AppBuildConfig
import config.urls.ConfigListener
import control.AppType
import control.Control
import app.http3.HttpRequestTask
import app.http3.HttpRequester
import org.json.JSONObject
import utils.CommonUtils2
import utils.ConfigHolder
import utils.StringCallback
import utils.UrlBuilder

object MiscUrlsApi {

    @JvmStatic
    fun updateMiscUrls(callback: ConfigListener, vararg aliases: String) {
        // These headers carry the app version and a build type of "gt", "impact" or "android",
        // checked in that order; in paper mode a whiteBrandingStyle header with the app version
        // name is added.
        val userAgent = mapOf(
            "version" to ConfigHolder.instance().version(),
            "buildType" to when {
                AppType.globalTrader() -> "gt"
                AppType.impactNonGlobalTrader() -> "impact"
                else -> "android"
            },
            *if (Control.isPaperMode()) arrayOf("whiteBrandingStyle" to AppBuildConfig.getAppVersionName()) else emptyArray()
        )

        val requester = HttpRequester.getInstance()

        // The setting MISC_URLS_BASE_URL, when set, names the service's host instead.
        val urlBuilder = StringBuilder(ConfigStorage.instance.getString("MISC_URLS_BASE_URL", "https://api.service.example") + "/tws.proxy/url-delivery/urls")
        aliases.forEach { UrlBuilder.appendParam(urlBuilder, "alias", it) }

        val request = MiscUrlRequest(
            requester = requester,
            url = urlBuilder.toString(),
            customHeaders = userAgent
        )

        val handler = object : StringCallback {
            override fun onError2(msg: String) {
                CommonUtils2.logError("MiscUrlsAPI.updateMiscUrls failed to update Misc URLs. Reason: '$msg'")
                ConfigStorage.instance.setMiscUrlsUpdated(false)
                callback.onFailure()
            }
            override fun onResult(data: Any?) = handleResult(data as ByteArray)
            private fun handleResult(data: ByteArray) {
                val responseStr = String(data)
                if (CommonUtils2.isLogEnabled() || AppPlatformInfo.isWhiteLabelEnabled()) {
                    CommonUtils2.logDebug("MiscUrlsAPI.updateMiscUrls Misc urls updated: $responseStr")
                }

                // Each top-level key of the reply becomes a map entry with its value read as a
                // string; a reply that is not a JSON object throws here, before any listener call
                // or storage update.
                val jsonObject = JSONObject(responseStr)
                val map = jsonObject.keys().asSequence().associateWith(jsonObject::getString)

                // The listener receives the URLs before the update time and flag are stored and
                // before onSuccess is called.
                callback.onUrlsReceived(map)
                ConfigStorage.instance.setMiscUrlsUpdateTime(System.currentTimeMillis())
                ConfigStorage.instance.setMiscUrlsUpdated(true)
                callback.onSuccess()
            }
        }

        requester.enqueue(request, handler)
    }

    class MiscUrlRequest(
        requester: HttpRequester,
        url: String,
        customHeaders: Map<String, String>?
    ) : HttpRequestTask(requester, url, null, null, customHeaders) {
        override fun getTaskName() = "MiscUrlAPI.RestAPIAccessHTTPTask"
    }
}
