/*
 * Shows the Explore 2 REST web app and turns the web app's "native_header" messages into native
 * toolbar state. Explore2Subscription receives the raw messages and passes header events to its
 * Explore2Listener. The listener stores the back action code and nav icon from the left side, adds
 * or removes right-side header buttons, and pushes title changes to the hosting fragment. The
 * fragment then reads the stored title through getTitle. On a back press, the stored back action
 * code becomes an action message sent to the web app.
 */
package atws.impact.explore2

import android.os.Bundle
import app.logging.StringUtils
import resources.StringResources
import atws.activity.base.ToolbarHelper
import atws.activity.main.RootContainerActivity
import atws.activity.melneno.BackPressMessage
import atws.activity.melneno.WebDrivenFragment
import atws.activity.melneno.WebDrivenHost
import atws.activity.melneno.WebDrivenSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.ui.TwsToolbar
import atws.shared.web.WebAppParams
import org.json.JSONObject
import quotes.details.QuoteDetailsHandler
import account.Account
import melneno.RestWebAppName
import melneno.WebAppType
import java.util.concurrent.CopyOnWriteArraySet

class Explore2WebAppFragment :
    RestWebAppFragment<Explore2WebAppFragment.Explore2Subscription>(), RootContainerActivity.RootContainerFragment {

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        super.onCreateGuarded2(savedInstanceState)
        // Retaining the instance keeps the fragment and its subscription state across
        // configuration changes.
        retainInstance = true
    }

    override fun isToolbarExpanded(): Boolean = true

    override fun getWebAppType(): WebAppType = WebAppType.RestApi_SSO_JSI

    override fun isSearchVisible(): Boolean = false

    /**
     * Until a header message supplies a title, the generic Explore string is shown.
     */
    override fun getTitle(): String =
        (subscription().title
            ?: StringResources.getString(R.string.IMPACT_EXPLORE_))

    override fun isCollapsible(): Boolean = false

    override fun isFeedbackHidden(): Boolean = false

    override fun createSubscription(
        key: SubscriptionKey,
        params: WebAppParams?,
    ): Explore2Subscription = Explore2Subscription(key, params)

    /**
     * Rather than dismissing a native tooltip, this asks the web app to scroll to the top.
     */
    override fun dismissTooltipIfShowing() {
        subscription().sendWebAppAction("scroll_to_top")
    }

    /**
     * The title is pushed only when the hosting activity is a ToolbarHelper. Otherwise the call
     * does nothing.
     */
    fun updateTitle() {
        val a = activity
        if (a != null && a is ToolbarHelper) {
            a.title = title
        }
    }

    override fun isDeviceAllowed(): Boolean = false

    override fun getSubscriptionName(): String = "Explore2WebAppFragment"

    /**
     * URL logic for the EXPLORE2 app: it allows account switching without requiring an account to
     * be chosen, and it turns refresh off. The account and SSO URL builders both return an empty
     * string.
     */
    class Explore2UrlLogic(
        subscription: WebDrivenHost,
        params: WebAppParams?,
    ) : RestWebAppInitDataLogic(subscription, RestWebAppName.EXPLORE2, params) {

        override fun buildAccountUrl(account: Account): String = ""

        override fun buildSsoUrl(account: Account): String = ""

        override fun supportsAccountSwitch(): Boolean = true

        override fun requiresAccountSelection(): Boolean = false

        override fun isRefreshEnabled(): Boolean = false
    }

    class Explore2Subscription(
        key: SubscriptionKey,
        params: WebAppParams?,
    ) : RestWebAppSubscription(key, params) {

        private val listener = Explore2Listener()
        /**
         * Last non-null title received from a header message, and null until one arrives.
         */
        var title: String? = null

        /**
         * Events claimed by the URL logic are dropped first, and only "native_header" is processed
         * after that. The method returns null on every path.
         */
        override fun handleRawMessage(
            data: JSONObject,
            eventType: String?,
        ): String? {
            if (isHandledByUrlLogic(eventType)) {
                return null
            }

            if (StringUtils.eq("native_header", eventType)) {
                WebDrivenSubscription.NativeHeaderHandler(listener, data).process()
            }
            return null
        }

        /**
         * A non-empty back action code is wrapped as an action message and sent to the web app. If
         * the code is empty, or building the message returns null, the base message is used.
         */
        override fun createBackPressMessage(): BackPressMessage? {
            if (StringUtils.isNotEmpty(backActionCode)) {
                val data = createActionMessage(backActionCode)
                return if (data != null) {
                    BackPressMessage(data.toString())
                } else {
                    super.createBackPressMessage()
                }
            }
            return super.createBackPressMessage()
        }

        override fun getSubscriptionName(): String = "Explore2WebappFragmentSubscription"

        override fun createUrlLogic(): RestWebAppUrlLogic = Explore2UrlLogic(this, initData)

        /**
         * Header callbacks that keep the toolbar in step with the web app's native header
         * description.
         */
        inner class Explore2Listener : QuoteDetailsHandler() {
            // Codes of the right buttons added since the last flush. Because it is a set, a
            // repeated code is recorded once.
            private val pendingActions: MutableSet<String> = CopyOnWriteArraySet<String>()

            private fun notifyAction(
                code: String,
                cd: String?,
                name: String?,
            ) {
                addHeaderButton(cd, code, name)
                pendingActions.add(code)
            }

            // onRightStart, onRightEmpty and onRightMissing all call this, removing every recorded
            // header button and forgetting the codes.
            fun flushPendingActions() {
                removeHeaderButtons(pendingActions)
                pendingActions.clear()
            }

            override fun onLeftEmpty() {
                updateNavigationIcon()
            }

            override fun onRightEmpty() {
                flushPendingActions()
            }

            // The code is stored so a later back press sends it to the web app. A name that
            // getByCodeName does not know gives the BACK icon.
            override fun onLeftButton(
                code: String,
                cd: String?,
                name: String?,
            ) {
                backActionCode = code
                val type = WebDrivenSubscription.LeftIconType.getByCodeName(name)
                setNavigationIcon(type?.navDrawable() ?: TwsToolbar.NavDefaultDrawable.BACK)
                updateToolbar()
            }

            override fun onLeftMissing() {
                updateNavigationIcon()
            }

            override fun onRightMissing() {
                flushPendingActions()
            }

            override fun onRightButton(
                code: String,
                cd: String?,
                name: String?,
            ) {
                notifyAction(code, cd, name)
            }

            override fun onRightStart() {
                flushPendingActions()
            }

            // A null title, or one equal to the current title, is ignored, so the toolbar is
            // refreshed only on a real change.
            override fun onTitle(newTitle: String?) {
                if (newTitle != null && newTitle != title) {
                    title = newTitle
                    val f = fragmentHost
                    if (f is Explore2WebAppFragment) {
                        f.updateTitle()
                    }
                }
            }

            // Used when the header has no left button, so the icon goes back to the host's
            // default.
            private fun updateNavigationIcon() {
                // backActionCode is cleared here, so a previously received code is no longer
                // reported.
                if (backActionCode != null) {
                    setBackActionCode(null)
                }
                val h = fragmentHost
                val navDrawable: TwsToolbar.NavDefaultDrawable?
                navDrawable =
                    if (h != null) {
                        val f = h.fragment
                        if (f != null) {
                            (if (f is WebDrivenFragment<*>) {
                                if (f.isBackHandledByWebApp) TwsToolbar.defaultNavDrawable() else TwsToolbar.NavDefaultDrawable.BACK
                            } else {
                                TwsToolbar.defaultNavDrawable()
                            }) ?: TwsToolbar.defaultNavDrawable()
                        } else {
                            TwsToolbar.defaultNavDrawable()
                        }
                    } else {
                        TwsToolbar.defaultNavDrawable()
                    }
                setNavigationIcon(navDrawable)
                updateToolbar()
            }
        }
    }
}
