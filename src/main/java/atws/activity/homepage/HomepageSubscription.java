/*
 * Runs the homepage web app and relays data between it and native code. onSubscribe creates a
 * TelemetryReporter and a HomepageUrlLogic that obtains SSO params and composes the page URL,
 * subscribes a homepage command, and registers listeners for pending tasks and recurring
 * investments. onUnsubscribe removes those three listeners, the command and the URL logic, and
 * clears the scroll state. Messages from the web app enter through preProcessCustomSentData and
 * preProcessReceivedData, and replies go out as JSON objects with an "action" key and an optional
 * "data" object. The telemetry reporter times the page load and, when the load is slower than a
 * feature-supplied threshold, sends a single ping and logs its round trip.
 */
package atws.activity.homepage;

import android.app.Activity;
import android.widget.Toast;

import resources.StringResources;

import app.callbacks.DataCallback;
import app.fix.AlertMessage;
import app.heartbeat.PingRequest;
import app.http2.CqeManager;
import app.http2.CqePendingTasksInfo;

import account.AccountListener2;

import atws.activity.base.BaseActivity;
import atws.activity.crypto.IHomePageNavigationActivity;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.WebDrivenView;
import atws.activity.melneno.WebappConfigureMenuState;
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.quotes.QuotePageType;
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr;
import atws.shared.recurringinvestment.RecurringInvListener;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.WebAppParams;

import atws.shared.persistent.LocalWatchlist;

import control.AllowedFeatures;
import control.Control;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quotes.details.QuoteDetailsHandler;

import ssoserver.RestWebAppSsoParamsMgr;

import strings.StrUtil;

import utils.CommonUtils2;
import utils.ConfigHolder;
import utils.FeaturesHelper;
import utils.StringUtils;
import utils.UrlBuilder;
import utils.UrlSchemeChecks;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppName;
import melneno.WebAppDownloadRequest;
import melneno.WebAppHandshake;
import melneno.WebDrivenCommand;

public class HomepageSubscription extends WebDrivenSubscription {

    /**
     * Created by newWebDrivenCommand during onSubscribe and passed to unsubscribeCommand in
     * onUnsubscribe, so both calls must use this same instance.
     */
    public WebDrivenCommand webDrivenCommand;
    /**
     * Created only when the homepage descriptor has a config. It is cleaned up before a new one
     * replaces it and again on unsubscribe; while it is null, shouldHandleUrl returns false.
     */
    public RestWebAppUrlLogic urlLogic;
    /**
     * Holds only the most recent section asked for before its data arrived; a later request
     * overwrites it. Cleared once the delayed scroll is posted, or on unsubscribe.
     */
    public IHomePageNavigationActivity.HomepageSection pendingSection;
    /**
     * Ids of the header buttons added during the configure flow; removed again by {@link HomepageCallbacks#refreshView()}.
     */
    public final Set configDoneActions = new CopyOnWriteArraySet();
    /**
     * Filled from the header's onTitle callback and read through getCurrentUrl; stays empty until
     * the first title arrives.
     */
    public String currentUrl = "";

    /**
     * Passed to NativeHeaderHandler for "native_header" messages, and told to refresh when the
     * configure menu closes.
     */
    public final HomepageCallbacks webAppCallbacks = new HomepageCallbacks();

    /**
     * Sections whose data already arrived from the webapp and which can be scrolled to.
     */
    public final Set readySections = new ConcurrentSkipListSet();
    /**
     * Stays null until onSubscribe finds a config, so every caller checks for null before use.
     */
    public TelemetryReporter telemetry;

    /**
     * Receives native-header events. COD_CONFIG_DONE adds a header button and records its id,
     * while start, empty and missing events remove those recorded buttons.
     */
    public class HomepageCallbacks extends QuoteDetailsHandler {
        @Override public void onConfigPage(Boolean isConfigPage) {
            // A null flag counts as false, so an unknown page state closes the configure menu.
            final WebappConfigureMenuState newState = CommonUtils2.valueOrDefault(isConfigPage, false)
                    ? WebappConfigureMenuState.HOME_SHORTCUTS
                    : WebappConfigureMenuState.CLOSED;
            configureMenuState().setState(newState);
        }

        @Override public void onRightEmpty() {
            refreshView();
        }

        @Override public void onRightMissing() {
            refreshView();
        }

        @Override public void onRightButton(final String buttonId, final String buttonText, final String buttonUrl) {
            // Any other button id is ignored.
            if ("COD_CONFIG_DONE".equals(buttonId))
                handleConfigDone(buttonId, buttonText, buttonUrl);
        }

        @Override public void onRightStart() {
            refreshView();
        }

        @Override public void onTitle(final String title) {
            currentUrl = title;
        }

        /**
         * The id is recorded after the button is added so that refreshView can later remove
         * exactly the buttons this flow created.
         */
        public final void handleConfigDone(final String id, final String name, final String url) {
            addHeaderButton(name, id, url);
            configDoneActions.add(id);
        }

        public void refreshView() {
            // Buttons are removed before the set is cleared; clearing first would lose the ids and
            // leave the buttons on screen.
            removeHeaderButtons(configDoneActions);
            configDoneActions.clear();
        }
    }

    public class HomepageActivityHandler extends ActivityHandler {
        @Override public void onActivityAttached(final Activity attachedActivity) {
            showClientPortalLoginError((BaseActivity) attachedActivity);
        }

        @Override public void showClientPortalLoginError(final BaseActivity parentActivity) {
            // On non-CN builds, or when the URL has no SSO scheme, the base error handling runs;
            // otherwise only a long toast asking the user to log in to the portal is shown.
            if (!AllowedFeatures.isCnBuild() || !UrlSchemeChecks.hasSsoScheme(url)) {
                super.showClientPortalLoginError(parentActivity);
                return;
            }
            Toast.makeText(parentActivity, StringResources.getString(R.string.LOGIN_TO_CLIENT_PORTAL), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returned by getSupportedActions. Wrapping the list as unmodifiable keeps this shared static
     * list from being changed by callers.
     */
    public static final List ALLOWED_ACTIONS = Collections.unmodifiableList(Arrays.asList(
            "get_fyis",
            "get_accounts",
            "get_quote",
            "get_market_updates",
            "get_top_positions",
            "get_market_indices",
            "get_top_news",
            "get_top_portfolio_news",
            "get_wl_list",
            "save_settings_remote",
            "load_settings_remote",
            "get_crypto_watchlist"
    ));

    public HomepageSubscription(final BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /**
     * Stores the new command in the field as well as returning it, so onUnsubscribe can
     * unsubscribe the same object.
     */
    private WebDrivenCommand newWebDrivenCommand() {
        return webDrivenCommand = new WebDrivenCommand(webAppKey(), commandCallback(), getCommandType().type());
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.HOMEPAGE;
    }

    /**
     * Sends the state only when a view exists and its page has loaded. Before that,
     * onWebAppInitialized sends the state if tasks exist.
     */
    private void onPendingTasksChanged() {
        WebDrivenView consumer = consumer();
        if (consumer != null && consumer.isPageLoaded()) {
            sendPendingTasksChanged();
        }
    }

    /**
     * Changes that arrive before the web app is ready are dropped; onWebAppInitialized sends the
     * feature flag once initialization completes.
     */
    private void onRecurringFeatureChanged() {
        if (isWebAppReady()) {
            setRecurringInvestmentFeature();
        }
    }

    private void onRecurringInvestmentUpdated() {
        if (isWebAppReady()) {
            sendRecurringInvestmentUpdated();
        }
    }

    /**
     * The listeners live in final fields so that the exact instances added in onSubscribe can be
     * removed in onUnsubscribe.
     */
    public final CqeManager.CqeListener pendingTasksListener = () -> {
        onPendingTasksChanged();
    };

    public final AccountListener2 recurringFeatureListener = () -> {
        onRecurringFeatureChanged();
    };

    public final RecurringInvListener recurringUpdateListener = () -> {
        onRecurringInvestmentUpdated();
    };

    /**
     * Called from the features listener registered in onSubscribe; it does nothing if no config
     * produced a telemetry reporter.
     */
    public final void onFeaturesReady() {
        if (telemetry != null) {
            telemetry.onFeaturesReceived();
        }
    }

    /**
     * Collects load timestamps in milliseconds from System.currentTimeMillis and writes progress
     * to the logger and the event log.
     */
    public class TelemetryReporter {

        public long startTimestamp;
        public long mountedTimestamp;
        public long heartbeatTimestamp;
        public String webAppUrl;
        public boolean sent;
        /**
         * Integer.MAX_VALUE means the threshold is not yet known and blocks sending. A value of -1
         * makes any load time of zero or more exceed it.
         */
        public int threshold = Integer.MAX_VALUE;

        /**
         * Starts the clock that sendTelemetryIfNeeded measures against.
         */
        public void onStartLoad(final String loadUrl) {
            startTimestamp = System.currentTimeMillis();
            logger().log("TI: onStartLoad loadUrl=" + loadUrl + "; startTimestamp=" + startTimestamp);
            Control.getInstance().eventLog().add("HomepageWebapp", "sso authorization");
        }

        public void onSsoAuthorization(final String authorizedUrl) {
            webAppUrl = authorizedUrl;
            logger().log("TI: onSsoAuthorization webAppUrl=" + authorizedUrl + "; ssoAuthTimestamp=" + System.currentTimeMillis());
            Control.getInstance().eventLog().add("HomepageWebapp", "open url: " + webAppUrl);
        }

        public void onJsInjected() {
            logger().log("TI: onJsInjected jsInjectedTimestamp=" + System.currentTimeMillis());
            Control.getInstance().eventLog().add("HomepageWebapp", "JavaScript injection");
        }

        /**
         * Debug mode forces sending. Otherwise only a positive threshold is accepted: a threshold
         * of 3000 with a 4500 ms load sends the ping, whereas a missing or non-positive value
         * leaves MAX_VALUE, so nothing is sent.
         */
        public void onFeaturesReceived() {
            final FeaturesHelper helper = FeaturesHelper.instance();
            final boolean homepageDebug = helper.homepageDebug();
            final boolean hasThreshold = helper.hasHomepageThreshold();
            final Integer thresholdValue = helper.homepageThreshold();
            logger().log("TI: onFeaturesReceived homepageDebug=" + homepageDebug + "; hasThreshold=" + hasThreshold + "; thresholdValue=" + thresholdValue);
            if (homepageDebug) {
                threshold = -1;// always send Heartbeat Message to BE
            } else if (hasThreshold && thresholdValue != null && thresholdValue > 0) {
                threshold = thresholdValue;
            }
            sendTelemetryIfNeeded();
        }

        /**
         * Feature data and the mount event can arrive in either order, so both call
         * sendTelemetryIfNeeded, and only the second call can pass its checks.
         */
        public void onMounted() {
            mountedTimestamp = System.currentTimeMillis();
            logger().log("TI: onMounted mountedTimestamp=" + mountedTimestamp);
            sendTelemetryIfNeeded();
        }

        /**
         * Synchronized together with the sent flag so that the ping goes out at most once per
         * reporter. Example: start at 1000 and mount at 5000 give loadingTime 4000, which is sent
         * when the threshold is 3000 but not when it is 5000.
         */
        public final synchronized void sendTelemetryIfNeeded() {
            final long loadingTime = mountedTimestamp - startTimestamp;
            logger().log("TI: sendTelemetryIfNeeded sent=" + sent + "; mountedTimestamp=" + mountedTimestamp + "; threshold=" + threshold + "; loadingTime=" + loadingTime);
            // A mountedTimestamp of 0 means the page has not mounted yet; without this check the
            // load time would be negative.
            if (!sent && mountedTimestamp != 0 && threshold != Integer.MAX_VALUE && loadingTime > threshold) {
                sent = true;
                heartbeatTimestamp = System.currentTimeMillis();
                logger().log("TI:   send HeartbeatMessage heartbeatTimestamp=" + heartbeatTimestamp);
                final PingRequest request = PingRequest.create();
                // The reply arrives through onMessage and ends the round-trip measurement started
                // at heartbeatTimestamp.
                final DataCallback callback = new DataCallback() {
                    @Override
                    public void onMessage(final AlertMessage alertMessage) {
                        onHeartbeatReceived();
                    }
                };
                Control.getInstance().sendRequest(request, callback);
            }
        }

        /**
         * The heartbeat value is the time from sending the ping until its reply. The config is
         * refreshed before its signal is read, and any exception is logged rather than passed to
         * the callback's caller.
         */
        public void onHeartbeatReceived() {
            try {
                final long log = System.currentTimeMillis() - heartbeatTimestamp;
                logger().log("TI: onHeartbeatReceived heartbeat=" + log);
                ConfigHolder.instance().refresh();
                final String reportMessage = "signal=" + ConfigHolder.instance().signal() + "|heartbeat=" + log + "|webapp_url=" + webAppUrl;
                logger().log("TI: REPORT: " + reportMessage);
                Control.getInstance().eventLog().add("HomepageWebapp", reportMessage);
            } catch (Exception e) {
                logger().logException("onHeartbeatReceived error: " + e, e);
            }
        }
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * Called after the web app reports data. The scroll is posted with a 500 ms delay, and
     * pendingSection is cleared at once so the same scroll is not posted twice.
     */
    public void recheckDelayedScroll() {
        if (pendingSection != null && readySections.contains(pendingSection)) {
            final String action = pendingSection.action();
            logger().log(".recheckDelayedScroll sending delayed message to webapp " + action);
            postDelayed(() -> sendDelayedScrollAction(action), 500L);
            pendingSection = null;
        }
    }

    public final void sendDelayedScrollAction(final String action) {
        sendActionToWebApp(action);
    }

    /**
     * Scrolls at once if the section's data is ready; otherwise it keeps the section for
     * recheckDelayedScroll, replacing any earlier pending one.
     */
    public void scrollToSection(final IHomePageNavigationActivity.HomepageSection section) {
        if (readySections.contains(section)) {
            logger().log(".scrollToSection " + section.name());
            sendActionToWebApp(section.action());
        } else {
            pendingSection = section;
        }
    }

    @Override
    public WebAppDownloadRequest getExtraDataSource() {
        return null;
    }

    /**
     * Sends {"action":"has_pending_tasks","data":{"flag":…}}. The button and message fields are
     * added only when flag is true.
     */
    public final void sendPendingTasksChanged() {
        final CqePendingTasksInfo info = CqeManager.getCqeManager().getState();
        final boolean hasPendingTask = info.hasTasks();
        try {
            JSONObject json = new JSONObject().put("flag", hasPendingTask);
            if (hasPendingTask) {
                json.put("button", info.button())
                        .put("message", info.message());
            }
            sendMessageToWebApp(new JSONObject()
                    .put("action", "has_pending_tasks")
                    .put("data", json));
        } catch (JSONException e) {
            logger().logException(".sendPendingTasksChangedMessage Pending task parsing error occurred.", e);
        }
    }

    /**
     * Only eligible accounts receive the message, and it always carries true; ineligible accounts
     * receive nothing rather than false.
     */
    public final void setRecurringInvestmentFeature() {
        if (RecurringInvestmentManager.getInstance().isCurrentAccountEligible()) {
            try {
                final JSONObject data = new JSONObject().put("recurringInvestmentAllowed", true);
                sendMessageToWebApp(new JSONObject()
                        .put("action", "set_recurring_investment_feature")
                        .put("data", data));
            } catch (JSONException e) {
                logger().logException(".setRecurringInvestmentFeature json error occurred.", e);
            }
        }
    }

    /**
     * Sends an action with no data object, again only for eligible accounts.
     */
    public final void sendRecurringInvestmentUpdated() {
        if (RecurringInvestmentManager.getInstance().isCurrentAccountEligible()) {
            try {
                final JSONObject message = new JSONObject()
                        .put("action", "recurringInvestmentUpdated");
                sendMessageToWebApp(message);
            } catch (JSONException e) {
                logger().logException(".setRecurringInvestmentFeature json error occurred.", e);
            }
        }
    }

    /**
     * The URL check comes first: the action string is passed to urlLogic as a URL, and if urlLogic
     * handles it, interception wins over the named actions. Unknown actions are logged with their
     * data. The method always returns null.
     */
    @Override
    public String preProcessCustomSentData(final JSONObject data, final String action) {
        if (shouldHandleUrl(action)) {
            onUrlIntercepted();
        } else if (StrUtil.areEqual("native_header", action)) {
            new WebDrivenSubscription.NativeHeaderHandler(webAppCallbacks, data).process();
        } else if ("open_pending_tasks".equals(action)) {
            // openPendingTasks opens a URL, so it is posted to the UI thread.
            BaseUIUtil.runOnUiThread(this::openPendingTasks);
        } else {
            logger().warning(".preProcessCustomSentData unknown action '" + action + "': " + data.toString());
        }
        return null;
    }

    /**
     * Reads the task state again when it runs. If the tasks have disappeared since the web app
     * asked, it logs an error instead of opening anything.
     */
    public final void openPendingTasks() {
        final CqePendingTasksInfo info = CqeManager.getCqeManager().getState();
        if (info.hasTasks()) {
            openUrl(info.url());
        } else {
            logger().err(".preProcessCustomSentData can't open URL. Pending task descriptor is wrong");
        }
    }

    /**
     * Base page-load handling runs first, then the JavaScript-injection moment is recorded.
     */
    @Override
    public void onPageLoaded() {
        super.onPageLoaded();
        if (telemetry != null) {
            telemetry.onJsInjected();
        }
    }

    /**
     * Expects a type in "T" and a payload object in "P"; if either is missing, a JSONException is
     * logged and null is returned. Only type "BT" yields the payload string. A "crypto_watchlist"
     * action marks that section ready, and every BT message retries the pending scroll.
     */
    @Override
    public String preProcessReceivedData(final JSONObject serverData) {
        try {
            final JSONObject jsonPayload = serverData.getJSONObject("P");
            final String type = serverData.getString("T");
            if (logger().isDebug()) {
                logger().debug(String.format(".preProcessReceivedData: type=%s (data=%s)", type, StringUtils.truncate(serverData.toString(), UrlBuilder.logLimit())));
            }
            if (CommonUtils2.same(type, "BT")) {
                if (jsonPayload.getString("action").equals("crypto_watchlist")) {
                    readySections.add(IHomePageNavigationActivity.HomepageSection.CryptoWatchlist);
                }
                recheckDelayedScroll();
            } else {
                return null;
            }

            return (jsonPayload != null) ? jsonPayload.toString() : null;
        } catch (JSONException e) {
            logger().err(".preProcessReceivedData" + e.getMessage());
        }
        return null;
    }

    @Override
    public List getSupportedActions() {
        return ALLOWED_ACTIONS;
    }

    @Override
    public String getSubscriptionName() {
        return "HomepageSubscription";
    }

    @Override
    public WebAppHandshake createHomeDataProvider() {
        // Adds HOME.WLIDS to the handshake data: the ids of the local watchlists, skipping empty
        // ones. For example, ids "a", "" and "b" give ["a","b"].
        return new WebAppHandshake(handshakeContext(), null) {
            @Override
            public void addPayload(final JSONObject webAppData) throws JSONException {
                final List<LocalWatchlist> watchlists = WatchlistToCcpStorageMgr.getLocalWatchlists(QuotePageType.WATCHLIST);
                final JSONArray wlIdsJson = new JSONArray();
                for (LocalWatchlist watchlist : watchlists) {
                    if (StrUtil.isNotEmpty(watchlist.id())) {
                        wlIdsJson.put(watchlist.id());
                    }
                }

                final JSONObject home = new JSONObject();
                home.put("WLIDS", wlIdsJson);
                webAppData.put("HOME", home);
            }
        };
    }

    @Override
    public ActivityHandler createActivityHandler() {
        return new HomepageActivityHandler();
    }

    @Override
    public String getWebAppUrl() {
        return null;
    }

    /**
     * Returns false until onSubscribe has created urlLogic; otherwise urlLogic decides for the
     * current view.
     */
    public boolean shouldHandleUrl(final String url) {
        if (urlLogic == null) {
            return false;
        }
        return urlLogic.handleUrl(url, consumer());
    }

    /**
     * Both the web-app switch and the base availability check must pass.
     */
    @Override
    public boolean isAvailable() {
        return isWebAppEnabled() && super.isAvailable();
    }

    /**
     * Reverses onSubscribe's registrations. Clearing readySections and pendingSection stops a
     * later subscription from scrolling using state from this one.
     */
    @Override
    public void onUnsubscribe() {
        CqeManager.getCqeManager().removeListener(pendingTasksListener);
        RecurringInvestmentManager.getInstance().removeAccountListener(recurringFeatureListener);
        RecurringInvestmentManager.getInstance().removeListener(recurringUpdateListener);
        Control.getInstance().unsubscribeCommand(webDrivenCommand);
        if (urlLogic != null) {
            urlLogic.cleanup();
        }
        pendingSection = null;
        readySections.clear();
        super.onUnsubscribe();
    }

    /**
     * Always reports the error as handled, even when there is no view to show it in.
     */
    @Override
    public boolean handleError(final int errorCode, final String errorMessage) {
        final WebDrivenView consumer = consumer();
        if (consumer == null) {
            logger().err(".errorHandle: no consumer found");
            return true;
        }

        WebDrivenView.showLoadResult(errorCode, errorMessage, consumer);
        return true;
    }

    /**
     * Pending-task state is pushed only if tasks exist, while the recurring-investment flag is
     * always attempted and is gated by eligibility inside.
     */
    @Override
    public void onWebAppInitialized() {
        super.onWebAppInitialized();
        if (CqeManager.getCqeManager().getState().hasTasks()) {
            sendPendingTasksChanged();
        }
        setRecurringInvestmentFeature();
    }

    /**
     * Only a message whose "a" field is "mounted" counts; a null message or any other value is
     * ignored.
     */
    @Override
    public void onWebAppMounted(final JSONObject messageData) {
        if (messageData == null) return;
        if (StrUtil.areEqual("mounted", messageData.optString("a"))) {
            if (telemetry != null) {
                telemetry.onMounted();
            }
        }
    }

    @Override
    public void onConfigureMenuClosed(final String configFlow) {
        super.onConfigureMenuClosed(configFlow);
        // Acts only if the menu is still open: it closes the menu and removes the config-done
        // header buttons.
        if (configureMenuState().isOpen()) {
            configureMenuState().setState(WebappConfigureMenuState.CLOSED);
            webAppCallbacks.refreshView();
        }
    }

    @Override
    public void onSubscribe() {
        // Cleans up the previous URL logic before replacing it, so two instances do not run at
        // once.
        if (urlLogic != null) {
            urlLogic.cleanup();
        }

        final RestWebAppDescriptor app = getHomepageWebApp();
        final WebAppParams config = app != null ? app.getConfig() : null;
        // Without a config, no telemetry, URL logic or command is created, but the three listeners
        // below are still registered.
        if (config != null) {
            telemetry = new TelemetryReporter();
            telemetry.onStartLoad(config.getBaseUrl());
            // The loaded flag is reset before loading starts, so onPendingTasksChanged waits for
            // the new page.
            pageLoaded.set(false);
            urlLogic = new HomepageUrlLogic(this, RestWebAppName.HOMEPAGE, telemetry);
            urlLogic.start();
            onLoadingStarted();

            Control.getInstance().subscribeCommand(newWebDrivenCommand());
            // The arrival of feature data supplies the telemetry threshold.
            FeaturesHelper.instance().addFeaturesListener(() -> {
                onFeaturesReady();
            });
        }
        CqeManager.getCqeManager().addListener(pendingTasksListener);
        RecurringInvestmentManager.getInstance().addAccountListener(recurringFeatureListener);
        RecurringInvestmentManager.getInstance().addListener(recurringUpdateListener);
    }

    public final RestWebAppDescriptor getHomepageWebApp() {
        return RestWebAppDescriptor.byName(RestWebAppName.HOMEPAGE);
    }

    /**
     * Extends the init-data URL logic by reporting SSO authorization to telemetry and by adding a
     * configure flag to the URL.
     */
    public static class HomepageUrlLogic extends RestWebAppInitDataLogic {
        public final TelemetryReporter telemetry;

        public HomepageUrlLogic(final WebDrivenHost host, final RestWebAppName appName, final TelemetryReporter telemetry) {
            super(host, appName, null);
            this.telemetry = telemetry;
        }

        @Override
        public void onSsoParamsReady(final RestWebAppSsoParamsMgr.ParamsHolder paramsHolder, final boolean ssoParamsObtained) {
            // Telemetry records the URL before the base class continues with the SSO params.
            telemetry.onSsoAuthorization(getUrl());
            super.onSsoParamsReady(paramsHolder, ssoParamsObtained);
        }

        @Override
        public boolean shouldSkipSso() {
            return WebDrivenView.isSsoDisabled();
        }

        @Override
        public String getLogicName() {
            return "HomepageUrlLogic";
        }

        @Override
        public StringBuilder composeUrl(final RestWebAppSsoParamsMgr.ParamsHolder paramsHolder) throws RestWebAppUrlLogic.URLComposeException {
            final StringBuilder url = super.composeUrl(paramsHolder);
            // allowConfigure=true is appended only when the auth store allows configuration;
            // otherwise the base URL is returned unchanged.
            if (Control.getInstance().getAuthStore().allowsConfigure()) {
                UrlBuilder.appendParam(url, "allowConfigure", Boolean.TRUE);
            }
            return url;
        }
    }
}
