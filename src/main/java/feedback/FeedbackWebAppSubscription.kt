/*
 * Runs a feedback web app inside a web-driven fragment and relays log uploads back to it. When the
 * web app sends an upload_logs action, handleUploadLogs reads the screenshot flag, category and
 * description and starts Uploader on the UI thread. When Uploader reports the uploaded file, a
 * LogUploadCallback sends the file name back to the web app and shows a submitted notification.
 * FeedbackUrlLogic builds the URL and adds the client version, the type, and the source process
 * and navigation hint from the init data.
 */
package feedback

import android.app.Activity
import atws.activity.base.BaseActivity
import atws.activity.melneno.WebDrivenFragment
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.AppPlatformInfo
import atws.shared.log.Uploader
import atws.shared.web.WebAppParams
import org.json.JSONException
import org.json.JSONObject
import resources.StringResources
import ssoserver.RestWebAppSsoParamsMgr
import utils.CommonUtils2
import utils.ConfigHolder
import utils.UrlBuilder
import melneno.RestWebAppName

class FeedbackWebAppSubscription(key: BaseSubscription.SubscriptionKey, webAppInitData: WebAppParams) : RestWebAppSubscription(key, webAppInitData) {

    override fun getSubscriptionId() = "FeedbackWebAppSubscription"

    /**
     * Each time an activity attaches, the web fragment is refreshed, but only if the host's
     * fragment implements the web-driven listener.
     */
    override fun onActivityAttached(activity: BaseActivity) {
        refreshWebFragment()
    }

    private fun refreshWebFragment() {
        fragmentHost()?.getFragment4()?.let {
            if (it is WebDrivenFragment.WebDrivenFragmentListener) it.refresh()
        }
    }

    /**
     * Every branch returns null; upload_logs is matched case-insensitively and only after the URL
     * logic declines the action.
     */
    override fun handleAction(rawMessage: JSONObject, action: String): String? = when {
        isHandledByUrlLogic(action) -> null
        CommonUtils2.equalsIgnoreCase("upload_logs", action) -> {
            handleUploadLogs(rawMessage)
            null
        }
        else -> null
    }

    fun handleUploadLogs(message: JSONObject) {
        // Missing fields default to no screenshot and empty strings, so the upload description
        // becomes ": " when both category and desc are absent.
        val screenshot = message.optBoolean("add_screenshot", false)
        val category = message.optString("category", "")
        val desc = message.optString("desc", "")
        runOnUi { sendFeedback(this@FeedbackWebAppSubscription, screenshot, category, desc) }
    }

    /**
     * Without init data, a fresh empty WebAppParams is used and the fallback is logged.
     */
    override fun createUrlLogic(): RestWebAppUrlLogic = FeedbackUrlLogic(initData ?: run {
        logger().log(".newLogicInstance no webapp init data. New one created")
        WebAppParams()
    })

    inner class FeedbackUrlLogic(appParams: WebAppParams) : RestWebAppInitDataLogic(this@FeedbackWebAppSubscription, RestWebAppName.CES_and_RATING2, appParams) {

        override fun isSsoRequired() = true
        override fun isCacheAllowed() = false
        override fun isOfflineAllowed() = false
        override fun isSecureOnly() = false
        override fun isRetryAllowed() = false
        override fun isSessionShared() = true
        override fun isWebViewReused() = false
        override fun isTitleVisible() = true
        override fun isLogoutOnClose() = false

        override fun composeUrlWithParams(selected: RestWebAppSsoParamsMgr.ParamsHolder): StringBuilder {
            val url = super.composeUrlWithParams(selected)
            // The value is Android/Nightly/ or Android/Prod/ followed by the version name, with
            // Nightly used only when white-label is enabled.
            UrlBuilder.appendParam(url, "clientVersion", "Android/${if (AppPlatformInfo.isWhiteLabelEnabled()) "Nightly" else "Prod"}/${ConfigHolder.instance().getVersionName()}")
            UrlBuilder.appendParam(url, "type", "general")
            getInitDataOrEmpty().let { params ->
                UrlBuilder.appendParam(url, "srcProcess", params.srcProcess)
                // srcProcess is always appended, but descriptionPrefix is added only when a
                // navigation hint is present.
                params.navigationHint?.let { UrlBuilder.appendParam(url, "descriptionPrefix", it) }
            }
            return url
        }
    }

    companion object {
        fun sendFeedback(feedback: FeedbackWebAppSubscription, screenshot: Boolean, category: String, desc: String) {
            (feedback.activity() as BaseActivity?)?.let {
                Uploader.startUploadWithCallback(it, false, screenshot, "$category: $desc", Uploader.LogType.FEEDBACK, { file -> uploadLogFile(feedback, file) }, null)
            }
        }

        private fun uploadLogFile(feedback: FeedbackWebAppSubscription, file: String) {
            // LogUploadCallback is an inner class, so it is created through the subscription that
            // started the upload.
            feedback.LogUploadCallback(file).start2()
        }
    }

    inner class LogUploadCallback(val fileName: String) : DeferredState() {

        override fun performAction(activity: Activity) {
            notifyLogUploaded(activity as BaseActivity)
        }

        fun notifyLogUploaded(activity: BaseActivity) {
            webAppProvider()?.let {
                try {
                    val jData = JSONObject().put("file_name", fileName)
                    val jAction = JSONObject().put("action", "upload_logs").put("data", jData)
                    sendToWebApp(jAction)
                } catch (e: JSONException) {
                    logger().err(".onLogUploaded error occurred.", e)
                }
            }
            // The notification is shown even when no web app provider exists or the JSON could not
            // be built.
            activity.showNotification(StringResources.getString(R.string.RESPONSE_SUBMITTED), null, null)
        }
    }
}
