/*
 * A web-app subscription that acts on navigation actions sent from the page and loads its page
 * either directly or through an SSO link. preProcessCustomSentData passes actions the url logic
 * does not claim to the open_* handlers. These change feature settings, log out, finish activities
 * or start the root, paper-login or sign-up flows, and each returns null. With an SSO action,
 * onSubscribeImpl first gets a link, writes its base URL into initData and only then runs the
 * parent subscribe. Without one, it subscribes directly. CqeUrlLogic fixes the url-logic flags for
 * the CQE SSO type.
 */
package atws.activity.melneno.restapiwebapp.am

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.activity.base.ActivityCollapser
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentHost
import atws.activity.main.RootContainerActivity
import atws.activity.melneno.WebDrivenActivity
import atws.activity.melneno.WebDrivenFragment
import atws.activity.melneno.WebDrivenHost
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppSsoUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.app.TwsApp
import atws.impact.welcome.ImpactWelcomeActivity
import atws.shared.activity.base.ActivityHandler
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.AppStartupParamsMgr
import atws.shared.app.BaseClient
import atws.shared.app.BaseTwsPlatform
import atws.shared.app.LogoutManager
import atws.shared.web.WebAppParams
import control.AllowedFeatures
import control.Control
import control.ErrorReason
import control.OcraKeyStore
import login.LoginManager
import app.nav.AppFacade
import org.json.JSONException
import org.json.JSONObject
import app.sso.SsoAuthenticator
import ssoserver.RestWebAppSsoParamsMgr
import ssoserver.SsoAction
import utils.ConfigHolder
import utils.UrlBuilder

open class Gen2WebViewSubscription(
    key: BaseSubscription.SubscriptionKey,
    params: WebAppParams?
) : RestWebAppSubscription(key, params) {
    /**
     * Read once at construction. Null means no SSO action, which selects the direct path in
     * isConnectable, isLocalMode and onSubscribeImpl.
     */
    val ssoParams: SsoAction? = initData?.getSsoAction()
    /**
     * Only openLoginEmailVerify changes it, and nothing in this class sets it back to true.
     */
    var autoRedirect: Boolean = true
        private set

    /**
     * Waits for the connection-restored broadcast while subscribed; dropped on unsubscribe and
     * registered again by the next subscribe.
     */
    private var connectionRestoredReceiver: BroadcastReceiver? = null

    @Throws(JSONException::class)
    override fun preProcessCustomSentData(rawMessage: JSONObject, action: String?): String? {
        // Actions claimed by the url logic are consumed here with null before the named actions
        // below are checked.
        if (isHandledByUrlLogic(action)) {
            return null
        }

        when (action) {
            "open_login" -> return openLogin()
            "open_home" -> return openHome()
            "open_paper" -> return openPaper()
            "open_signup" -> {
                openSignUp()
                return null
            }

            "open_login_email_verify" -> return openLoginEmailVerify(rawMessage)
        }

        // Unlisted actions, including a null action, go to the parent.
        return super.preProcessCustomSentData(rawMessage, action)
    }

    fun openLogin(): String? {
        BaseClient.getInstance().getSettings().getFeatures().setEnabled(false)
        LogoutManager.logout(OcraKeyStore.LOGIN, true, ErrorReason.SILENT)
        return null
    }

    fun openLoginEmailVerify(message: JSONObject): String? {
        autoRedirect = false
        BaseClient.getInstance().getSettings().getFeatures().setEnabled(false)

        val mode = AppStartupParamsMgr.getStartupMode()
        // Only in email-verification startup mode, and only with a WebDrivenActivity host, is the
        // web activity finished and a silent logout done with the mode's own logout state; other
        // modes just log an error.
        if (mode == AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION) {
            val activity: Activity? = getFragmentHost()?.getHostActivity()
            if (activity is WebDrivenActivity) {
                activity.finishWebActivity()
                LogoutManager.logout(
                    mode.logoutState(),
                    true,
                    ErrorReason.SILENT
                )
            }
        } else {
            log.error(".openLiveTradingLoginScreen failed. Client is not Email verification mode")
        }

        return null
    }

    fun openHome(): String? {
        // A fragment that is missing, not a WebDrivenFragment, or not yet loaded all count as not
        // loaded; only then are the current activity finished and RootContainerActivity started on
        // the UI thread.
        if ((getFragmentHost()?.getFragment4() as? WebDrivenFragment<*>)?.isPageLoaded() != true) {
            val activity = getFragmentHost()?.getHostActivity()
            if (activity != null) {
                activity.runOnUiThread {
                    if (activity is WebDrivenActivity) {
                        activity.finishWebActivity()
                    } else {
                        activity.finish()
                    }
                    val intent = Intent(activity, RootContainerActivity::class.java)
                    intent.putExtra("atws.root.fragment", AppFacade.instance().getRootFragment())
                    intent.putExtra("open_in_root", true)
                    activity.startActivity(intent)
                }
            }
        }

        return null
    }

    fun openPaper(): String? {
        // Features are enabled before any of the three branches below runs.
        BaseClient.getInstance().getSettings().getFeatures().setEnabled(true)
        // Email-verification mode goes back in the web activity. Outside paper trading, paper
        // login starts on the UI thread. If already in paper trading, the action is only logged.
        if (AppStartupParamsMgr.isStartupMode(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION)) {
            val activity: Activity? = getFragmentHost()?.getHostActivity()
            if (activity is WebDrivenActivity) {
                activity.onBackPressed()
            }
        } else if (!Control.instance().getObserverRegistry().isPaperTrading()) {
            val activity = getFragmentHost()?.getHostActivity()
            if (activity != null) {
                activity.runOnUiThread { LoginManager.instance().startPaperLogin(true, true, null) }
            }
        } else {
            log.debug("openPaperTradingLoginScreen client is already in paper trading mode")
        }

        return null
    }

    fun openSignUp() {
        log.info("openSignUp", true)
        // The logout runs first. Then, on the UI thread, the stack collapses to the main activity
        // class, and TopActivityCallback opens sign-up once that activity is visible.
        LogoutManager.logout(OcraKeyStore.SIGNUP, false, ErrorReason.SILENT)
        BaseTwsPlatform.runOnUiThread(Runnable {
            val activity = activity() as BaseActivity?
            if (activity != null) {
                ActivityCollapser.getInstance().collapseWithCallback(
                    activity,
                    AppFacade.instance().getMainActivityClass(),
                    TopActivityCallback()
                )
            }
        })
    }

    open fun isConnectable(): Boolean {
        // Disconnected gives false. Connected with an SSO action needs a fragment host and
        // web-account eligibility. Connected without one follows the config flag.
        return if (Control.getInstance().isConnected()) if (ssoParams != null) (getFragmentHost() != null && AllowedFeatures.isAccountWebEligible()) else ConfigHolder.getConfig()
            .isEnabled()
        else false
    }

    override fun onSsoRequestFailed(code: Int, message: String?): Boolean {
        // Codes 100 and 200 are logged and answered with false, while any other code, for example
        // 300, goes to the parent.
        if (code != 100 && code != 200) {
            return super.onSsoRequestFailed(code, message)
        }
        log.debug(".errorHandle. Message is ignored: " + message)
        return false
    }

    override fun getLogTag(): String = "Gen2WebViewSubscription"

    override fun createUrlLogic(): RestWebAppUrlLogic? {
        // An identity check against the CQE constant. A null initData or any other SSO type gives
        // the generic SSO url logic.
        return if (initData?.getSsoType() === RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE
        ) CqeUrlLogic(
            initData,
            this
        ) else RestWebAppSsoUrlLogic(initData, this)
    }

    open fun isLocalMode(): Boolean {
        return ssoParams == null && ConfigHolder.getConfig().isEnabled()
    }

    override fun onSubscribeImpl() {
        if (ssoParams != null) {
            val fragmentHost: BaseFragmentHost? = getFragmentHost()
            if (fragmentHost != null) {
                val activity: Activity? = fragmentHost.getHostActivity()
                if (activity != null) {
                    // With no SSO session, the link is requested at once. With a session, the
                    // request waits for the connection-restored broadcast.
                    if (BaseClient.getInstance().getSettings().getSsoSession() == null) {
                        requestSsoLink(activity)
                    } else {
                        // Request the SSO link once the server connection is restored
                        val instance: LocalBroadcastManager = LocalBroadcastManager.getInstance(
                            TwsApp.getInstance().getApplicationContext()
                        )
                        instance.registerReceiver(
                            object : BroadcastReceiver() {
                                override fun onReceive(context: Context?, intent: Intent?) {
                                    // The receiver unregisters itself, so it fires once, and
                                    // clears the field so onUnsubscribe does not unregister it
                                    // again.
                                    instance.unregisterReceiver(this)
                                    connectionRestoredReceiver = null
                                    requestSsoLink(activity)
                                }
                            }.also { connectionRestoredReceiver = it },
                            IntentFilter("atws.ISERVER_CONNECTION_RESTORED_WEBVIEW_ACTION")
                        )
                    }
                    // Returning skips the parent subscribe here; it runs later in applySsoLink
                    // once a link arrives.
                    return
                }
            }

            // Reached when there is no fragment host or host activity, so no link is requested and
            // no page is loaded.
            log.error(".onSubscribeImpl SSO Link mode. No UI present")
        } else {
            super.onSubscribeImpl()
        }
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        // A receiver still waiting for the restore broadcast must not request a link for this
        // unsubscribed page.
        connectionRestoredReceiver?.let {
            LocalBroadcastManager.getInstance(TwsApp.getInstance().getApplicationContext()).unregisterReceiver(it)
        }
        connectionRestoredReceiver = null
    }

    private fun requestSsoLink(context: Context) {
        if (ssoParams != null) {
            SsoAuthenticator.openSsoForListener(context, ssoParams) { linkParams: WebAppParams? ->
                if (linkParams != null) {
                    runOnUiThread { applySsoLink(linkParams) }
                } else {
                    log.error(".getSSOLinkAndLoad error occurred. URL was not got")
                }
            }
        }
    }

    private fun applySsoLink(linkParams: WebAppParams) {
        // The order matters: the SSO base URL is written into initData before the parent subscribe
        // runs.
        initData?.setBaseUrl(linkParams.getBaseUrl())
        super.onSubscribeImpl()
    }

    internal class TopActivityCallback : atws.shared.activity.base.ActivityHandler {
        public override fun onActivityVisibility(topActivity: Activity, success: Boolean) {
            // On failure, sign-up is not started.
            if (success) {
                ImpactWelcomeActivity.startSignUp(topActivity, true)
            }
        }

        public override fun isActivityAttached(topActivity: Activity): Boolean {
            // Requires an exact class match, so a subclass of the main activity class does not
            // count as attached.
            return topActivity::class.java == AppFacade.instance().getMainActivityClass()
        }
    }

    /**
     * Url logic for the CQE SSO type. SSO, login, cookies and redirects are on, and logout,
     * trading, retry, embedding, popups, paper, signup and native login are off.
     */
    class CqeUrlLogic(initData: WebAppParams, webappSubscription: WebDrivenHost) :
        RestWebAppUrlLogic(initData, webappSubscription) {
        fun isCookieSupported(): Boolean {
            return true
        }

        fun isLoginAllowed(): Boolean {
            return true
        }

        fun isLogoutAllowed(): Boolean {
            return false
        }

        fun isTradingAllowed(): Boolean {
            return false
        }

        val name: String?
            get() {
                return "CQEUrlLogic"
            }

        override fun getSsoType(): RestWebAppSsoParamsMgr.SSOTypeForWebApps? {
            return RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE
        }

        fun isRetryable(): Boolean {
            return false
        }

        fun isEmbeddedAllowed(): Boolean {
            return false
        }

        fun isRedirectRequired(): Boolean {
            return true
        }

        fun isPopupAllowed(): Boolean {
            return false
        }

        fun isPaperAllowed(): Boolean {
            return false
        }

        override fun isSsoRequired(): Boolean {
            return true
        }

        fun isSignupAllowed(): Boolean {
            return false
        }

        fun isNativeLogin(): Boolean {
            return false
        }

        @Throws(RestWebAppUrlLogic.URLComposeException::class)
        override fun composeUrl(holder: RestWebAppSsoParamsMgr.ParamsHolder): StringBuilder {
            // Adds SERVICE=CQE.LOGIN to the parent's URL. A URLComposeException from the parent
            // propagates unchanged.
            val sb: StringBuilder = super.composeUrl(holder)
            UrlBuilder.appendParam(sb, "SERVICE", "CQE.LOGIN")
            return sb
        }

        companion object
    }

    companion object
}
