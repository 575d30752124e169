/*
 * Shows the CQE login messages as a web app activity without split layout, and its fragment
 * receives the launch intent's extras unchanged. start packs the message URL and the CQE SSO type
 * into WebAppParams under the web app URL extra and marks the activity transparent. It then stores
 * the current time as the moment the messages were shown, but only if a current user storage
 * exists.
 */
package atws.activity.completelogin

import android.content.Context
import android.content.Intent
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import atws.app.TwsApp
import atws.shared.persistent.UserPersistentStorage
import atws.shared.web.WebAppParams
import app.http2.CqeManager
import ssoserver.RestWebAppSsoParamsMgr

class CompleteLoginCQEMessagesActivity : Gen2WebViewActivity() {
    override fun getSubscriptionName(): String = "CompleteLoginCQEMessagesActivity"

    override fun isSplitLayoutEnabled(): Boolean {
        return false
    }

    override fun createMainFragment(): Gen2WebViewFragment {
        return CompleteLoginCQEMessagesFragment().apply {
            arguments = intent.extras
        }
    }

    override fun resetStartupMode() {
        // Overrides the startup reset to ask CqeManager for pending tasks, passing the application
        // context rather than this activity.
        CqeManager.requestPendingTasks(TwsApp.getInstance().applicationContext)
    }

    companion object {

        @JvmStatic
        fun start(context: Context, loginMsgUrl: String) {
            val params = WebAppParams()
                .setBaseUrl(loginMsgUrl)
                .ssoType(RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE)

            context.startActivity(Intent(context, CompleteLoginCQEMessagesActivity::class.java).apply {
                putExtra("atws.activity.webapp.url.data", params)
                putExtra("atws.activity.transparent", true)
            })
            UserPersistentStorage.current()?.setCqeMessagesShownTime(System.currentTimeMillis())
        }
    }
}
