/*
 * Hosts the second forecast markets web app in a fragment whose title, header buttons and back
 * behavior are driven by messages from the web page. The nested subscription outlives the fragment
 * view. While attached, it listens for recent-markets and recent-contracts broadcasts, which mark
 * a reload as pending, and it collects order events, which are forwarded to the page as
 * order_occurred messages. Header messages pass through preProcessCustomSentData into
 * WebDrivenCallbacks, which store the back action code and the right-hand action codes and then
 * update the toolbar. The processor also escapes single quotes in outgoing text.
 */
package atws.activity.melneno.restapiwebapp.forecast.v2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import atws.activity.base.BaseFragmentHost
import atws.activity.base.StateFlags
import atws.activity.base.ToolbarHelper
import atws.activity.base.BaseActivity
import atws.activity.melneno.BackPressMessage
import atws.activity.melneno.WebDrivenFragment
import atws.activity.melneno.WebDrivenSubscription
import atws.activity.melneno.WebDrivenView
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.forecast.v1.ForecastMarketsWebAppFragment
import atws.app.TwsApp
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.ui.TwsToolbar
import atws.shared.web.WebAppParams

import account.Account

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import atws.activity.orders.OrderEventFlow

import org.json.JSONObject

import app.logging.StringUtils

import utils.FeaturesHelper

import melneno.RestWebAppName

import quotes.details.QuoteDetailsHandler

import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

class ForecastMarkets2WebAppFragment :
    ForecastMarketsWebAppFragment<ForecastMarkets2WebAppFragment.ForecastMarkets2WebAppSubscription>() {

    /**
     * A title sent by the page wins; until one arrives, the feature-provided forecasts label is
     * used.
     */
    override fun getTitle(): String = getSubscription().titleOverride
        ?: FeaturesHelper.ABStrings.ForecastTraderLabels.FORECASTS_LABEL.get()

    override fun getLogTag() = "ForecastMarkets2WebAppFragment"

    override fun onDataReady() {
    }

    /**
     * An empty relative URL in the init data forces the account placeholder; otherwise the base
     * rule decides.
     */
    override fun isAccountPlaceholderShown(): Boolean =
        getSubscription().isTitleEmpty || super.isAccountPlaceholderShown()

    override fun allowsRefresh(): Boolean = false

    override fun createSubscription(
        subscriptionKey: BaseSubscription.SubscriptionKey,
        restUrl: WebAppParams?,
    ): ForecastMarkets2WebAppSubscription = ForecastMarkets2WebAppSubscription(subscriptionKey, restUrl)

    override fun createWebAppProcessor(): Gen2BaseWebAppProcessor {
        // Only workstation-like app types advertise multi-venue and speed-bump support; other
        // types pass null as both the browser and the native needs.
        val featuresToSet = if (FeaturesHelper.getInstance().isTraderWorkstationLikeAppType) {
            mapOf(
                "supportsMultiVenue" to true,
                "supportsOrderTicketSpeedBump" to true
            )
        } else null
        return EscapingWebAppContext(this, featuresToSet, featuresToSet)
    }

    /**
     * Pushes the current title into the hosting activity's toolbar; a host that is not a
     * ToolbarHelper is left unchanged.
     */
    fun setTitle() {
        val currentActivity = activity
        if (currentActivity is ToolbarHelper) {
            currentActivity.title = getTitle()
        }
    }

    /**
     * Follows the same empty-URL rule as isAccountPlaceholderShown and uses compact navigation in
     * that case.
     */
    override fun getNavigationMode(): StateFlags =
        if (getSubscription().isTitleEmpty)
            StateFlags.COMPACT
        else
            super.getNavigationMode()

    class EscapingWebAppContext(
        contextProvider: WebDrivenView,
        browserNeeds: Map<String, Boolean>?,
        nativeNeeds: Map<String, Boolean>?,
    ) : Gen2BaseWebAppProcessor(contextProvider, browserNeeds, nativeNeeds) {

        override fun escapeNewlines(rawMessage: String): String {
            // This version escapes single quotes in addition to newlines
            // TODO: Consider escaping all possibly code-breaking
            // special characters

            val escaped = super.escapeNewlines(rawMessage)
            // For example, it's becomes it\'s: the Kotlin literal is two backslashes and a quote,
            // and Regex.replace reads the two backslashes as one literal backslash.
            return escaped.replace(Regex("'"), "\\\\'")
        }
    }

    class ForecastMarkets2WebAppSubscription(
        key: BaseSubscription.SubscriptionKey,
        restUrl: WebAppParams?
    ) : RestWebAppSubscription(key, restUrl) {

        /**
         * Either recent-list broadcast only marks a reload as pending; the reload itself happens
         * on a later attach while the subscription is in the foreground.
         */
        private val recentChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                reloadPending.set(true)
            }
        }

        /**
         * Lives as long as the subscription; the order-event collector runs as its child.
         */
        private val scope = CoroutineScope(Job() + Dispatchers.Main)

        var actionCode: String? = null
        /**
         * True when the init data is missing or has a null or empty relative URL; the fragment
         * then switches to compact navigation and shows the account placeholder.
         */
        val isTitleEmpty: Boolean
            get() = (initData?.relUrl).let { it.isNullOrEmpty() }
        var titleOverride: String? = null
        val callbacks = WebDrivenCallbacks()
        val reloadPending = AtomicBoolean(false)
        /**
         * Starts true because init registers the listeners right away; attach uses getAndSet, so
         * an attach that does not follow a detach does not register a second time.
         */
        private val listening = AtomicBoolean(true)

        /**
         * Called from init, and again from onFragmentAttached after a detach has cleared
         * listening.
         */
        private fun registerListeners() {
            LocalBroadcastManager.getInstance(TwsApp.getInstance()).registerReceiver(
                recentChangedReceiver,
                IntentFilter().apply {
                    addAction("ecRecentMarketsListUpdated")
                    addAction("ecRecentContractsListUpdated")
                },
            )

            // The collector runs on the main thread until onFragmentDetached cancels it. Each
            // emission sends one order_occurred message to the web app.
            scope.launch {
                OrderEventFlow.stateFlow.collect {
                    notifyOrderOccurred()
                }
            }
        }

        init {
            registerListeners()
        }

        override fun onFragmentDetached(host: BaseFragmentHost?) {
            LocalBroadcastManager.getInstance(TwsApp.getInstance())
                .unregisterReceiver(recentChangedReceiver)
            // Only the collector is cancelled, so the scope can launch again on the next attach.
            listening.set(false)
            scope.coroutineContext.cancelChildren()
            super.onFragmentDetached(host)
        }

        override fun onFragmentAttached(fragment: BaseFragmentHost) {
            super.onFragmentAttached(fragment)
            if (!listening.getAndSet(true)) {
                registerListeners()
            }
            // getAndSet clears the flag as the reload starts, so a pending change reloads once;
            // outside the foreground the flag stays set for a later attach.
            if (isForeground && reloadPending.getAndSet(false)) {
                reloadUrl()
            }
        }

        override fun getLogTag() = "ForecastMarkets2WebAppSubscription"

        override fun onResume() {
            // The header is rebuilt from the stored action code before the base resume runs.
            showHeaderState()
            super.onResume()
        }

        fun hasCustomBack() = true

        /**
         * With a stored left action code, back sends the page a message built from that code; with
         * no code, or when createActionMessage returns null, the base back handling applies.
         */
        override fun createBackPressMessage() =
            if (StringUtils.isNotEmpty(actionCode)) {
                val arguments = createActionMessage(actionCode!!)
                if (arguments != null) {
                    BackPressMessage(arguments.toString())
                } else {
                    super.createBackPressMessage()
                }
            } else {
                super.createBackPressMessage()
            }

        override fun createUrlLogic(): RestWebAppUrlLogic {
            // Builds the URL from initData and turns off the account, theme, time zone, display
            // mode, app version, platform, font scale and locale parameters, with an empty account
            // name.
            return object : RestWebAppInitDataLogic(
                this,
                RestWebAppName.FORECAST_MARKETS_2,
                initData
            ) {
                override fun addAccountParam() = false
                override fun addThemeParam() = false
                override fun addTimeZoneParam() = false
                override fun addDisplayModeParam() = false
                fun includesSessionId() = false
                override fun addAppVersionParam() = false
                override fun getAccountName(account: Account) = ""
                fun accountCodeParameter(account: Account) = ""
                override fun addPlatformParam() = false
                override fun addFontScaleParam() = false
                override fun addLocaleParam() = false
            }
        }

        /**
         * Common actions go to the base handling, and a native_header message is parsed into the
         * callbacks; every path returns null.
         */
        override fun preProcessCustomSentData(rawMessage: JSONObject, action: String?): String? {
            if (isCommonAction(action)) {
                return null
            }
            if (StringUtils.areEqual(
                    "native_header",
                    action
                )
            ) {
                WebDrivenSubscription.NativeHeaderHandler(callbacks, rawMessage).process()
            }
            return null
        }

        private fun notifyOrderOccurred() {
            // Each order event starts a deferred state; the message is built and sent in
            // performAction, which receives an activity.
            OrderOccurredListener().start2()
        }

        /**
         * Restores the toolbar from the stored state. The back arrow is used only for a
         * WebDrivenFragment that is not on its root page; any other fragment, or a missing host or
         * fragment, gets the default icon.
         */
        private fun showHeaderState() {
            setBackActionCode(actionCode)
            val navDrawable =
                getFragmentHost()?.getFragment4()?.let {
                    when (it) {
                        is WebDrivenFragment<*> -> {
                            if (it.isRootPage()) {
                                TwsToolbar.defaultNavDrawable()
                            } else {
                                TwsToolbar.NavDefaultDrawable.BACK
                            }
                        }

                        else -> TwsToolbar.defaultNavDrawable()
                    }
                } ?: TwsToolbar.defaultNavDrawable()
            setNavigationIcon(navDrawable)
            updateToolbar()
        }

        inner class OrderOccurredListener : StateBoundSubscription.DeferredState() {
            override fun performAction(activity: android.app.Activity) {
                val message = JSONObject()
                message.put("action", "order_occurred")
                sendMessageToWebApp(message)
            }
        }

        /**
         * Receives the parsed parts of native_header: left-side events set or clear the back
         * action code and icon, right-side events add or remove header buttons, and the title
         * event stores titleOverride.
         */
        inner class WebDrivenCallbacks : QuoteDetailsHandler() {

            /**
             * Holds the codes of the right-hand buttons now added, so clearActions removes exactly
             * those; the set ignores duplicate codes.
             */
            val actionCodes = CopyOnWriteArraySet<String>()

            private fun recordAction(actionCode: String, text: String?, actionId: String?) {
                addHeaderButton(text, actionCode, actionId)
                actionCodes.add(actionCode)
            }

            /**
             * A new right-hand section first clears all old buttons, so buttons from an earlier
             * header do not pile up.
             */
            override fun onRightStart() {
                clearActions()
            }

            override fun onLeftMissing() {
                actionCode = null
                showHeaderState()
            }

            override fun onRightMissing() {
                clearActions()
            }

            override fun onTitle(title: String?) {
                // Stored first so that the fragment's getTitle returns it; the title is pushed
                // only when the host is a ForecastMarkets2WebAppFragment.
                titleOverride = title
                val containerFragment = getFragmentHost()
                if (containerFragment is ForecastMarkets2WebAppFragment) {
                    containerFragment.setTitle()
                }
            }

            override fun onLeftEmpty() {
                actionCode = null
                showHeaderState()
            }

            override fun onRightEmpty() {
                clearActions()
            }

            override fun onLeftButton(actionCode: String, text: String?, actionId: String?) {
                this@ForecastMarkets2WebAppSubscription.actionCode = actionCode
                // An unknown or null actionId falls back to the back arrow; the text is not used
                // for the left button.
                val navDrawable = WebDrivenSubscription.LeftIconType.getByCodeName(actionId)?.navDrawable()
                    ?: TwsToolbar.NavDefaultDrawable.BACK
                setNavigationIcon(navDrawable)
                updateToolbar()
            }

            override fun onRightButton(actionCode: String, text: String?, actionId: String?) {
                recordAction(actionCode, text, actionId)
            }

            fun clearActions() {
                // Removes the header buttons first and then forgets their codes.
                removeHeaderButtons(actionCodes)
                actionCodes.clear()
            }
        }
    }
}
