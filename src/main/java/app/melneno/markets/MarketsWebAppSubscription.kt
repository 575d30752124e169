/*
 * A subscription for the markets web app, which registers a web-driven command while subscribed.
 * On subscribe it starts listening and registers a command built from the target and payload. On
 * unsubscribe it removes that same command and stops listening before the parent cleans up.
 * Incoming data is first reduced to its "P" payload. Messages are then handled by the URL logic,
 * by a native header handler, or by the parent. The header handler drives header buttons, the
 * title and the configure menu state. It also tracks the action codes it adds, so a later start or
 * empty signal can remove them.
 */
package app.melneno.markets

import account.Account
import atws.activity.base.BaseActivity
import atws.activity.base.GuardedActivity
import atws.activity.navmenu.NavMenuHandler
import atws.activity.melneno.WebDrivenSubscription
import atws.activity.melneno.WebappConfigureMenuState
import atws.activity.melneno.restapiwebapp.NamedRestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.impact.explore.ExploreTopDialects
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform
import atws.shared.web.WebAppParams
import control.Control
import text.StringHelper
import org.json.JSONException
import org.json.JSONObject
import quotes.details.QuoteDetailsHandler
import java.util.concurrent.CopyOnWriteArraySet
import utils.LogSettings
import utils.StringUtils
import melneno.RestWebAppName
import melneno.WebAppHandshake
import melneno.WebDrivenCommand

class MarketsWebAppSubscription(key: BaseSubscription.SubscriptionKey, params: WebAppParams?) : RestWebAppSubscription(key, params) {

    /**
     * Kept so that onUnsubscribe removes the same instance that onSubscribe registered; it is null
     * until the first subscribe.
     */
    private var webDrivenCommand: WebDrivenCommand? = null
    /**
     * Receives the latest title reported through the native header handler.
     */
    var pendingMessage: String? = ""
    /**
     * A copy-on-write set, so removing header actions while iterating does not fail if a callback
     * modifies it at the same time.
     */
    private val pendingCodes: MutableSet<String> = CopyOnWriteArraySet()

    public override fun getCommandType(): WebDrivenCommand.Type = WebDrivenCommand.Type.TWS_WIDGETS

    @Throws(JSONException::class)
    public override fun processMessage(msg: JSONObject, url: String?): String? {
        // URL-logic messages and native_header messages return null; every other message goes to
        // the parent.
        return when {
            isHandledByUrlLogic(url) -> {
                null
            }
            StringHelper.isSame("native_header", url) -> {
                WebDrivenSubscription.NativeHeaderHandler(quoteDetailsCallbacks, msg).process()
                null
            }
            else -> super.processMessage(msg, url)
        }
    }

    public override fun preProcessReceivedData(json: JSONObject): String? {
        // Only the "P" object is passed on as a string. A message without it is logged as an error
        // and yields null.
        return try {
            val payload = json.getJSONObject("P")
            if (logger().isDebugEnabled()) {
                logger().debug(".preProcessReceivedData: ${StringUtils.abbreviate(json.toString(), LogSettings.maxLogLength())}")
            }
            payload.toString()
        } catch (e: JSONException) {
            logger().err(".preProcessReceivedData${e.message}")
            null
        }
    }

    override fun onResumeSubscription() {
        resumeWebApp()
    }

    override fun getExtraActions(): MutableList<String> {
        return super.getExtraActions().apply {
            // Adds the market action codes to whatever the parent already lists.
            addAll(MARKET_ACTION_CODES)
        }
    }

    override fun onUnsubscribe() {
        Control.instance().unsubscribeCommand(webDrivenCommand)
        // Listening stops before the parent's unsubscribe, the reverse of the order in
        // onSubscribe.
        stopListening()
        super.onUnsubscribe()
    }

    override fun onSubscribe() {
        super.onSubscribe()
        startListening()
        webDrivenCommand = WebDrivenCommand(commandTarget(), commandPayload(), getCommandType().type())
        Control.instance().subscribeCommand(webDrivenCommand)
    }

    override fun getSubscriptionName(): String = "MarketsWebAppSubscription"

    override fun onAttachActivity(activity: BaseActivity) {
        // An activity that is not a GuardedActivity is never attached. A guarded activity with
        // pending work gets an exit confirmation instead of being attached.
        if (activity is GuardedActivity) {
            if (activity.hasPendingWork()) {
                NavMenuHandler.confirmExit(activity, activity.navigationTarget())
            } else {
                super.onAttachActivity(activity)
            }
        }
    }

    private val quoteDetailsCallbacks: QuoteDetailsHandler = object : QuoteDetailsHandler() {
        override fun onRightButton(actionCode: String, json: String?, rightTitle: String?) {
            when (actionCode) {
                "COD_CONFIG_DONE" -> {
                    addHeaderAction(json, actionCode, rightTitle)
                    pendingCodes.add(actionCode)
                }
            }
        }

        override fun onConfigPage(flag: Boolean?) {
            // The menu state is updated on the UI thread. True selects the general markets state,
            // while false or null closes the menu.
            BaseTwsPlatform.runOnUiThread {
                configureMenuStateHolder().update(
                    when (flag) {
                        true -> WebappConfigureMenuState.MARKETS_GENERAL
                        else -> WebappConfigureMenuState.CLOSED
                    }
                )
            }
        }

        override fun onTitle(title: String?) {
            pendingMessage = title
        }

        override fun onRightStart() {
            // Both the start and the empty signals remove every tracked header action and then
            // forget their codes.
            removeHeaderActions(pendingCodes)
            pendingCodes.clear()
        }

        override fun onRightEmpty() {
            removeHeaderActions(pendingCodes)
            pendingCodes.clear()
        }
    }

    /**
     * The handshake carries no token, and its payload gets nothing extra.
     */
    public override fun createCommand(): WebAppHandshake = MarketsWebAppCommand(webAppVersion(), null)
    public override fun createUrlLogic(): RestWebAppUrlLogic = MarketsRestWebAppUrlLogic()

    class MarketsWebAppCommand(version: String, token: String?) :
        WebAppHandshake(version, token) {
        override fun addPayload(payload: JSONObject) {
        }
    }

    /**
     * Uses the base URL with no account, locale or theme parameters, and with an empty account
     * suffix and empty account parameters.
     */
    inner class MarketsRestWebAppUrlLogic() :
        NamedRestWebAppUrlLogic(this@MarketsWebAppSubscription, RestWebAppName.MARKETS) {
        override fun addAccountParam(): Boolean = false
        override fun useBaseUrl(): Boolean = true
        override fun addLocaleParam(): Boolean = false
        override fun addThemeParam(): Boolean = false

        override fun accountUrlSuffix(activeAccount: Account): String = ""
        override fun accountUrlParams(activeAccount: Account): String = ""
    }

    companion object {
        /**
         * Extra action codes this subscription handles on top of the parent's, added through
         * getExtraActions.
         */
        private val MARKET_ACTION_CODES = listOf(
            "get_crypto_watchlist",
            ExploreTopDialects.TOP_MARKET_MOVERS.actionName(),
            ExploreTopDialects.IPOS.actionName(),
            ExploreTopDialects.MOST_ACTIVE_OPTIONS.actionName(),
            ExploreTopDialects.TOP_TRADE_VOLUME.actionName()
        )
    }
}
