package atws.activity.melneno;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.widget.Toast;

import app.fix.AlertMessage;
import app.logging.StringUtils;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.OpenDownloadedContentBcastReceiver;
import atws.shared.web.WebAppParams;

import control.Control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import quotes.details.QuoteDetailsHandler;

import ssoserver.BrowserType;

import melneno.JsonPostRequest;
import melneno.WebAppDownloadRequest;
import melneno.WebAppHandshake;
import melneno.WebAppType;
import melneno.WebDrivenCallback;
import melneno.WebDrivenCommand;
import melneno.WebDrivenHttpTask;
import melneno.WebViewUrl;

/**
 * The data side of a web-driven screen. It loads the page address into the bound view (the "GUI
 * component", a WebDrivenView), takes the page's messages that the $app bridge passes on
 * ({"action":..,"data":..}) and answers them, and, for pages that work through the server socket
 * (WebAppType.IServer*), runs the handshake and the "JP" JSON posts: a page request goes out as
 * JsonPostRequest(web app key, command type, json), and the server's replies come back through
 * the WebDrivenCommand registered under the same command type and key.
 */
public abstract class WebDrivenSubscription extends StateBoundSubscription implements WebDrivenHost {

    /**
     * True once the page reported that it finished loading. Cleared when a new load starts.
     */
    public final AtomicBoolean pageLoaded = new AtomicBoolean(false);
    public final ConfigureMenuController m_configureMenuController = new ConfigureMenuController(this);
    public final Set<String> m_pendingConids = new CopyOnWriteArraySet<>();

    public volatile WebDrivenView m_consumer;
    public volatile boolean m_handshakeReceived;
    /**
     * The data of the page's "ready" message (an empty object when it had none); null until then.
     */
    public volatile JSONObject m_readyState;
    /**
     * An address asked for while no view was bound; it is loaded when a view binds.
     */
    public WebViewUrl m_pendingUrl;
    private boolean m_subscribedBefore;
    public MessageHandler m_messageHandler;
    public ActivityHandler m_activityHandler;
    public WebDrivenCommand m_command;
    /**
     * What the page's native header asked for: the left icon, the code that back sends, and the
     * right buttons (code to text) in their order.
     */
    public volatile TwsToolbar.NavDefaultDrawable m_navigationIcon;
    public volatile String m_backActionCode;
    public final Map<String, String> m_headerButtons = Collections.synchronizedMap(new LinkedHashMap<>());
    public volatile account.Account m_currentAccount;

    public WebDrivenSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    // ------------------------------------------------------------------------------------------
    // the bound view

    public WebDrivenView getConsumer() {
        return m_consumer;
    }

    public WebDrivenView consumer() {
        return getConsumer();
    }

    public WebDrivenView getWebDrivenView() {
        return getConsumer();
    }

    public WebDrivenView getWebAppView() {
        return getConsumer();
    }

    /**
     * Binds the view that shows the page; an address that waited for a view is loaded into it.
     */
    public void setGuiComponent(WebDrivenView view) {
        m_consumer = view;
        WebViewUrl pending = m_pendingUrl;
        if (view != null && pending != null) {
            m_pendingUrl = null;
            view.handleCommand(pending);
        }
    }

    @Override
    public void onActivityBind(Activity activity) {
        if (activity instanceof BaseActivity) {
            preBind((BaseActivity) activity);
        }
    }

    @Override
    public void onFragmentBind(BaseFragmentHost fragment) {
        if (isReadyForBind()) {
            preBindFragment(fragment);
        } else {
            logger().warning(".onFragmentBind not ready to bind " + fragment);
        }
    }

    @Override
    public void onFragmentUnbind(BaseFragmentHost fragment) {
        postUnbind(fragment);
    }

    /**
     * The fragment was unbound: it stops being the view of this subscription.
     */
    public void postUnbind(BaseFragmentHost fragment) {
        if (m_consumer == fragment) {
            m_consumer = null;
        }
    }

    /**
     * Whether a fragment may be bound now: the base page binds whenever asked; subclasses wait for
     * what their page needs.
     */
    public boolean isReadyForBind() {
        return true;
    }

    /**
     * An activity was bound: the activity handler shows what waited for it.
     */
    public void preBind(BaseActivity activity) {
        onActivityBound(activity);
    }

    public void onActivityBound(BaseActivity activity) {
        getActivityHandler().onActivityAttached(activity);
    }

    /**
     * A fragment was bound: a web-driven fragment becomes the view of this subscription.
     */
    public void preBindFragment(BaseFragmentHost fragment) {
        preBind(fragment);
    }

    /**
     * Whether a view shows the page now.
     */
    public boolean isBound() {
        return m_consumer != null;
    }

    @Override
    public void preBind(BaseFragmentHost fragment) {
        if (fragment instanceof WebDrivenView) {
            setGuiComponent((WebDrivenView) fragment);
            m_configureMenuController.observeFragment(fragment);
        }
    }

    public void attachActivity(BaseActivity activity) {
        attachActivity((Activity) activity);
    }

    /**
     * The fragment's page view is ready: it becomes the view of this subscription.
     */
    public void attachFragmentHost(BaseFragmentHost fragmentHost) {
        if (fragmentHost instanceof WebDrivenView) {
            setGuiComponent((WebDrivenView) fragmentHost);
        }
    }

    // ------------------------------------------------------------------------------------------
    // subscription

    @Override
    public void onSubscribe() {
        resetAccountState();
        if (m_subscribedBefore) {
            beginResubscribe();
        } else {
            m_subscribedBefore = true;
            start();
        }
    }

    /**
     * The page subscribes again after an unsubscribe: it starts again (subclasses mark the loads
     * made meanwhile).
     */
    public void beginResubscribe() {
        start();
    }

    /**
     * Starts the page: the server's messages for it reach it, and its address loads.
     */
    public void start() {
        startCommand();
        onSubscribeImpl();
    }

    /**
     * From here on the server's messages for the page reach it.
     */
    public void startCommand() {
        registerCommand();
    }

    /** The key of the page's server command: the web app key. */
    public String getCommandName() {
        return webAppKey();
    }

    /** What takes the server's answers to the page's command. */
    public WebDrivenCallback getCommandParams() {
        return commandCallback();
    }

    /**
     * The page starts a new session: its loaded and ready state and its header are forgotten.
     */
    public void resetSession() {
        m_ready.set(false);
        pageLoaded.set(false);
        m_readyState = null;
        resetSubscriptionState();
    }

    /** Set once the page reported that it is ready, cleared when a new session starts. */
    public final AtomicBoolean m_ready = new AtomicBoolean(false);

    /**
     * Puts the tools the app supports (TI) into the JSON and returns it.
     */
    public JSONObject addTabInfo(JSONObject json) throws JSONException {
        json.put("TI", atws.shared.util.MobileTool.getJSONArrayOfSupportedTools());
        return json;
    }

    /**
     * Puts the user name of the session into the JSON and returns it.
     */
    public JSONObject addSsoParams(JSONObject json) throws JSONException {
        android.util.Pair<String, String> user = getUserName();
        json.put(user.first, user.second);
        return json;
    }

    /**
     * A message the page gets as soon as it has loaded; none by default.
     */
    public String getInitialMessage() {
        return null;
    }

    /**
     * Starts the page again: unsubscribes and subscribes anew.
     */
    public void restartSubscription() {
        unsubscribe();
        subscribe();
    }

    /**
     * The page starts anew: state kept for its account is cleared.
     */
    public void resetAccountState() {
        m_pendingConids.clear();
    }

    /**
     * The page stopped: what it asked for its header is forgotten.
     */
    public void resetSubscriptionState() {
        m_navigationIcon = null;
        m_backActionCode = null;
        m_headerButtons.clear();
    }

    /**
     * The account the page shows.
     */
    public account.Account getCurrentAccount() {
        return m_currentAccount;
    }

    public void setCurrentAccount(account.Account account) {
        m_currentAccount = account;
    }

    public utils.Logger2 g5() {
        return (utils.Logger2) logger();
    }

    /**
     * Loads the address of the page; REST web apps compose it in their URL logic instead.
     */
    public void onSubscribeImpl() {
        String url = getWebAppUrl();
        String suffix = getUrlSuffix();
        if (StringUtils.isNotEmpty(url) && suffix != null) {
            url += suffix;
        }
        if (StringUtils.isNotEmpty(url)) {
            requestUrl(new WebViewUrl(url));
        } else {
            logger().warning(".onSubscribeImpl no address for the web app");
        }
    }

    @Override
    public void onPauseSubscription() {
        super.onPauseSubscription();
        pauseSubscription();
    }

    @Override
    public void onResumeSubscription() {
        super.onResumeSubscription();
        if (isSubscribed()) {
            registerCommand();
        }
    }

    /**
     * The screen went to the background: the server's messages for the page stop until it shows
     * again.
     */
    public void pauseSubscription() {
        unregisterCommand();
    }

    @Override
    public void onUnsubscribe() {
        resetSubscriptionState();
        unregisterCommand();
        releasePending();
        pageLoaded.set(false);
        m_handshakeReceived = false;
        m_readyState = null;
    }

    /**
     * The address given in the params of the bound view; without params, the app's own page file.
     */
    public String getWebAppUrl() {
        String url = initialUrl();
        if (url != null) {
            return url;
        }
        WebDrivenView view = getConsumer();
        WebAppParams params = view != null ? view.getWebAppSettings() : null;
        String page = htmlPageName();
        return params != null ? params.getBaseUrl() : page != null ? "file:///android_asset/" + page : null;
    }

    /** The address the page starts with, when it is fixed; null takes it from the view's params. */
    public String initialUrl() {
        return null;
    }

    /**
     * Key of this web app instance: the request key of its server messages.
     */
    public String webAppKey() {
        String page = htmlPageName();
        return page != null ? page : getSubscriptionName();
    }

    /**
     * The name this web app goes by: the subscription name unless a web app gives its own.
     */
    public String getWebAppName() {
        return getSubscriptionName();
    }

    /**
     * Name of the page this subscription shows; by default none, and the key is the subscription
     * name.
     */
    public String htmlPageName() {
        return getHtmlPage();
    }

    /**
     * The page of a server web app (a file of the app's web content, in its assets, loaded when the
     * view's params give no address); none by default.
     */
    public String getHtmlPage() {
        return getStartPage();
    }

    /** The page a server web app starts with; none by default. */
    public String getStartPage() {
        return getPageName();
    }

    public String getPageName() {
        return getPageUrl();
    }

    public String getPageUrl() {
        return null;
    }

    /**
     * The version the page talks to the server with (the V of the handshake and of the requests):
     * the key of the web app.
     */
    public String getVersion() {
        return webAppKey();
    }

    /**
     * Features of the app that the page may use (for example PIC_IN_PIC), sent with the client
     * state of the handshake; null when there are none.
     */
    public List getFlags() {
        return null;
    }

    /**
     * The type of the page: the one of the bound view.
     */
    public WebAppType webAppType() {
        WebDrivenView view = getConsumer();
        return view != null ? view.getWebAppType() : null;
    }

    /**
     * Whether the web app's files are at hand: at once for a page that downloads none (its
     * subscription then loads it), else once its page has loaded.
     */
    public boolean isWebAppLoaded() {
        return createDownloadRequest() == null || webAppLoaded();
    }

    /** Whether the page finished loading (the page-loaded flag). */
    public boolean isFinishedLoading() {
        return pageLoaded.get();
    }

    public boolean webAppLoaded() {
        return pageLoaded.get();
    }

    public boolean isWebAppReady() {
        return m_readyState != null;
    }

    public JSONObject getReadyState() {
        return m_readyState;
    }

    public boolean isHandshakeReceived() {
        return m_handshakeReceived;
    }

    /**
     * Server pages can talk to the server only while logged in.
     */
    public boolean isServerReady() {
        return Control.getInstance().isLoggedIn();
    }

    /**
     * Page callbacks are taken only while the subscription is subscribed and not destroyed.
     */
    public boolean isProcessingAllowed() {
        return isSubscribed() && !isDestroyed();
    }

    public boolean isFullScreenSupported() {
        return false;
    }

    /** Shows or hides the view of the page. */
    public void setVisible(boolean visible) {
        WebDrivenView view = getConsumer();
        android.view.View content = view != null ? view.getContentView() : null;
        if (content != null) {
            content.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
        }
    }

    /** Whether the page is on screen: a view shows it. */
    public boolean isVisibleWebapp() {
        return isBound();
    }

    /**
     * The one download address the page may use; null allows every address.
     */
    public String getAllowedUrl() {
        return null;
    }

    public BroadcastReceiver createDownloadReceiver(long downloadId) {
        return new OpenDownloadedContentBcastReceiver(downloadId, null, logger());
    }

    public ConfigureMenuController getConfigureMenuController() {
        return m_configureMenuController;
    }

    /**
     * The log of the subscription; listeners (a debug screen) may follow it.
     */
    public utils.QueuedLogger getSubscriptionLog() {
        return (utils.QueuedLogger) logger();
    }

    /**
     * The page's last "native_header" message; null before the first.
     */
    public JSONObject getNativeHeader() {
        return m_lastNativeHeader;
    }

    /**
     * Keeps the header message and gives it to the message handling again, as the action it came
     * with.
     */
    public void setNativeHeader(JSONObject header, String action) throws JSONException {
        m_lastNativeHeader = header;
        handleWebAppMessage(header, action);
    }

    public JSONObject m_lastNativeHeader;

    public ConfigureMenuController configureMenuState() {
        return getConfigureMenuController();
    }

    /**
     * Whether the page may be shown at all; a destroyed subscription shows nothing.
     */
    public boolean isAvailable() {
        return isWebAppEnabled() && !isDestroyed();
    }

    /**
     * Whether the web app is switched on; screens whose web app may be off say so.
     */
    public boolean isWebAppEnabled() {
        return true;
    }

    /**
     * Runs the action on the UI thread after the delay.
     */
    public void postDelayed(Runnable action, long delayMillis) {
        atws.shared.app.BaseTwsPlatform.postDelayed(action, delayMillis);
    }

    // ------------------------------------------------------------------------------------------
    // loading

    @Override
    public boolean processCommand(WebViewUrl cmd) {
        return loadWebApp(cmd);
    }

    /** Loads the address of the web app (see requestUrl). */
    public boolean loadWebApp(WebViewUrl url) {
        return requestUrl(url);
    }

    /**
     * Loads the address into the bound view, or keeps it for the view that binds next.
     *
     * @return true when a view got it
     */
    public boolean requestUrl(WebViewUrl viewUrl) {
        WebDrivenView view = getConsumer();
        pageLoaded.set(false);
        m_readyState = null;
        if (view == null) {
            m_pendingUrl = viewUrl;
            logger().log(".requestUrl no view yet, kept " + viewUrl, true);
            return false;
        }
        view.handleCommand(viewUrl);
        return true;
    }

    /**
     * Loads the page again.
     */
    public void refresh() {
        WebDrivenView view = getConsumer();
        if (view != null) {
            view.refresh();
        }
    }

    public void reload() {
        refresh();
    }

    public void refreshData() {
        refresh();
    }

    /**
     * The page finished loading; server pages start the handshake.
     */
    public void onPageLoaded(String url) {
        pageLoaded.set(true);
        logger().log(".onPageLoaded " + getLoggableUrl(url), true);
        WebAppType type = webAppType();
        if (type != null && type.iServerInteraction() && !m_handshakeReceived) {
            sendHandshake();
        }
        onPageLoaded();
    }

    /**
     * The page finished loading (after the handshake went out).
     */
    public void onPageLoaded() {
        String initialMessage = getInitialMessage();
        if (initialMessage != null) {
            sendToWebApp(initialMessage);
        }
        onPageShown();
    }

    /** The page is on screen: its content is shown. */
    public void onPageShown() {
        setContentVisible(true);
    }

    /** Shows or hides the content of the page's view; hidden content keeps its space. */
    public void setContentVisible(boolean visible) {
        WebDrivenView view = getConsumer();
        android.view.View content = view != null ? view.getContentView() : null;
        if (content != null) {
            content.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
        }
    }

    /**
     * The page starts loading: the view shows the loading state.
     */
    public void onLoadingStarted() {
        updateLoadingState(true, getConsumer());
    }

    /**
     * An action of the page was an address that the URL logic took.
     */
    public void onUrlIntercepted() {
        logger().log(".onUrlIntercepted", true);
    }

    /**
     * The address as it may be logged: the account id is masked.
     */
    public String getLoggableUrl(String url) {
        return url == null ? null : utils.CommonUtils2.replaceEncoded(url, utils.UrlBuilder.getCurrentAccountId());
    }

    public void cleanupWebView(boolean clearPending) {
        if (clearPending) {
            m_pendingUrl = null;
        }
        pageLoaded.set(false);
        m_readyState = null;
        WebDrivenView view = getConsumer();
        if (view != null && view.getConfig() != null) {
            view.getConfig().resetLoading();
        }
    }

    public void reportKeyError(String error) {
        logger().err(".webAppKey " + error);
    }

    /**
     * Shows or hides the loading state of the view: spinner up and error text down while loading.
     */
    public static void updateLoadingState(boolean loading, WebDrivenView view) {
        if (view == null) {
            return;
        }
        BaseUIUtil.setVisibleOrGone(view.getSpinnerView(), loading);
        if (loading) {
            BaseUIUtil.setVisibleOrGone(view.getErrorView(), false);
        }
        showSharedSpinner(loading, view);
    }

    /**
     * The loading indicator of the screen that hosts the view.
     */
    public static void showSharedSpinner(boolean show, WebDrivenView view) {
        if (view instanceof BaseFragmentHost) {
            ((BaseFragmentHost) view).setLoading(show);
        }
    }

    // ------------------------------------------------------------------------------------------
    // messages from the page

    /**
     * The page actions that the message handler of every web app takes.
     */
    public boolean isCommonAction(String action) {
        return action != null && (action.equals("ready") || action.equals("mounted") || action.equals("configure_closed") || action.equals("close") || action.startsWith("user_input")
                || getNativeBackButtons().contains(action));
    }

    /** The page actions that work as the screen's back button: they close the page. */
    public List getNativeBackButtons() {
        return new ArrayList<>();
    }

    public MessageHandler createMessageHandler() {
        return new DefaultMessageHandler();
    }

    public final MessageHandler getMessageHandler() {
        if (m_messageHandler == null) {
            m_messageHandler = createMessageHandler();
        }
        return m_messageHandler;
    }

    /**
     * A message the page sent through $app.sendJSON. The common actions go to the message handler,
     * the actions the server answers go to the server, and the rest to preProcessCustomSentData,
     * whose answer goes back to the page.
     */
    public void sendToNativeApp(String rawData) {
        if (StringUtils.isEmpty(rawData)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(rawData);
            String action = json.optString("action", null);
            if ("native_header".equals(action)) {
                m_lastNativeHeader = json;
            }
            if (getMessageHandler().handle(this, json, action)) {
                return;
            }
            if (action != null && getSupportedActions().contains(action)) {
                sendToServer(json);
                return;
            }
            String reply = handleWebAppMessage(json, action);
            if (reply != null) {
                sendToWebApp(reply);
            }
        } catch (JSONException e) {
            logger().err(".sendToNativeApp can't parse message from the web app: " + e.getMessage());
        }
    }

    /**
     * A message of the page that neither the message handler nor the server took: by default its
     * custom data is processed. The returned text, when not null, goes back to the page.
     */
    public String handleWebAppMessage(JSONObject message, String eventName) throws JSONException {
        return handleWebMessage(message, eventName);
    }

    /** The same message, under the name the web-app subscriptions override. */
    public String handleWebMessage(JSONObject message, String action) throws JSONException {
        return handleRawMessage(message, action);
    }

    /** The same message, under the name the web-app subscriptions override. */
    public String handleRawMessage(JSONObject message, String uri) throws JSONException {
        return onBridgeCall(message, uri);
    }

    /** The same message, as a call of the page's bridge with its method name. */
    public String onBridgeCall(JSONObject params, String method) throws JSONException {
        return processMessage(params, method);
    }

    /** The same message, under the name the web-app subscriptions override. */
    public String processMessage(JSONObject message, String action) throws JSONException {
        return onMessage(message, action);
    }

    /** The same message, under the name the web-app subscriptions override. */
    public String onMessage(JSONObject message, String action) throws JSONException {
        return processCommand(message, action);
    }

    /** The same message, as a command of the page with its method name. */
    public String processCommand(JSONObject message, String method) throws JSONException {
        return handleAction(message, method);
    }

    /** The same message, under the name the web-app subscriptions override. */
    public String handleAction(JSONObject message, String action) throws JSONException {
        return handleNativeCall(message, action);
    }

    /**
     * A message of the page that no subclass took: when the action makes a message for the server
     * (buildOutgoingMessage), that goes to the server; else its custom data is processed.
     */
    public String handleNativeCall(JSONObject message, String action) throws JSONException {
        // The page picked a contract: "select_contract" with data {conidEx, secType} (the action
        // and key names were chosen here; the stand-in pages use the same).
        if ("select_contract".equals(action)) {
            JSONObject data = message.optJSONObject("data");
            JSONObject selected = data != null ? data : message;
            String conidEx = selected.optString("conidEx", null);
            if (StringUtils.isNotEmpty(conidEx)) {
                app.contract.selection.ContractSelectedParcelable selection = createSelection(conidEx, selected.optString("secType", null));
                onItemSelected(app.quote.QuotePersistentItem.QuotePersistentItemBuilder.copyOf(selection.getQuoteItem()));
            }
            return null;
        }
        String outgoing = buildOutgoingMessage(message, action);
        if (outgoing != null) {
            sendToServer(new JSONObject(outgoing));
            return null;
        }
        return preProcessCustomSentData(message, action);
    }

    /**
     * The message for the server that an action of the page makes; none by default.
     */
    public String buildOutgoingMessage(JSONObject input, String action) throws JSONException {
        return null;
    }

    /**
     * Handles an action of the page; the returned text, when not null, goes back to the page.
     */
    public String preProcessCustomSentData(JSONObject data, String action) throws JSONException {
        // The page's own actions "format_price" (data {"price"}), "save_settings_local" (data: the
        // settings) and "trade_contract" (data: the trade request): names chosen here, the
        // stand-in pages use the same.
        if ("format_price".equals(action)) {
            JSONObject payload = data.optJSONObject("data");
            return formatPrice(payload != null ? payload.optString("price", null) : null);
        }
        if ("save_settings_local".equals(action)) {
            return processSaveSettingsLocal(data);
        }
        if ("trade_contract".equals(action)) {
            JSONObject payload = data.optJSONObject("data");
            if (payload != null) {
                processTradeContract(payload.toString(), payload);
            }
            return null;
        }
        logger().warning(".preProcessCustomSentData unhandled action '" + action + "'");
        return null;
    }

    /** A price the page sent, in the form the page reads back; unchanged by default. */
    public String formatPrice(String src) {
        return src;
    }

    /**
     * The page keeps its settings on the device: the data of the message (without its requestID)
     * replaces what was kept under buildStorageKey().
     */
    public String processSaveSettingsLocal(JSONObject rawMessage) throws JSONException {
        String storageKey = buildStorageKey();
        atws.shared.persistent.ConfigStorage storage = atws.shared.persistent.ConfigStorage.instance;
        JSONObject settings = rawMessage.optJSONObject("data");
        if (storage != null && StringUtils.isNotEmpty(storageKey) && settings != null) {
            settings = new JSONObject(settings.toString());
            settings.remove("requestID");
            storage.putString(storageKey, settings.toString());
        }
        return null;
    }

    /** The key under which the page's local settings are kept: one for each web app. */
    public String buildStorageKey() {
        return "webapp_settings_" + getSubscriptionName();
    }

    /** The page asks to trade a contract: the request goes to the server as the page sent it. */
    public void processTradeContract(String data, JSONObject rawMessage) {
        try {
            sendToServer(new JSONObject().put("action", "trade_contract").put("data", rawMessage));
        } catch (JSONException e) {
            logger().err(".processTradeContract " + e.getMessage() + "; data=" + data);
        }
    }

    /**
     * The actions that the server answers (sent as JSON posts).
     */
    public List getSupportedActions() {
        return getExtraActions();
    }

    public void onUserInput(String userInputAction, JSONObject data) {
        logger().log(".onUserInput " + userInputAction, true);
        try {
            sendUserInput(data);
        } catch (JSONException e) {
            logger().err(".onUserInput " + e.getMessage());
        }
    }

    /**
     * What the user entered in the page's native input goes to the server.
     */
    public void sendUserInput(JSONObject data) throws JSONException {
        sendToServer(data);
    }

    /**
     * Sends the JSON text to the server.
     */
    public void sendMessage(String json) throws JSONException {
        sendToServer(new JSONObject(json));
    }

    /**
     * The page reported that it is ready.
     */
    public void onWebAppInitialized() {
        displayParams().notifyShown();
    }

    public void onWebAppMounted(JSONObject messageData) {
        logger().log(".onWebAppMounted " + messageData, true);
    }

    /**
     * The page asked to close the web app (message: the text it gave, or null): the screen finishes.
     */
    public void onWebAppClose(String message) {
        logger().log(".onWebAppClose " + message, true);
        runOnUiThread(() -> {
            Activity activity = activity(); // the screen of the page's fragment where no activity is bound
            if (activity instanceof BaseActivity) {
                closeWebApp((BaseActivity) activity);
            } else {
                finishActivity(activity);
            }
        });
    }

    /** The page asked to close: its screen finishes. */
    public void closeWebApp(BaseActivity activity) {
        if (activity instanceof WebDrivenActivity) {
            ((WebDrivenActivity) activity).finishWebActivity(); // with the screen's result
            return;
        }
        finishActivity(activity);
    }

    /** Whether the page shows its own close button. */
    public boolean showsCloseButton() {
        return true;
    }

    /** The page asks for the whole screen; the answer to the page, none by default. */
    public String requestMaximizeSpace() {
        return null;
    }

    /** Finishes the activity, when there is one. */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * The page closed its configure menu.
     */
    public void onConfigureMenuClosed(String configFlow) {
        logger().log(".onConfigureMenuClosed " + configFlow, true);
    }

    /**
     * A page request that the app makes over HTTP: {"url":..,"body":..,"tag":..,"timeout":..}; the
     * answer {"tag":..,"code":..,"body":..} goes back to the page's nativeHttpResponse().
     */
    public void nativeHttpRequest(String srcRequest) {
        final JSONObject request;
        try {
            request = new JSONObject(srcRequest);
        } catch (JSONException e) {
            logger().err(".nativeHttpRequest wrong request: " + e.getMessage());
            return;
        }
        new WebDrivenHttpTask().execute(new WebDrivenHttpTask.RequestCallback() {
            @Override
            public String getUrl() {
                return request.optString("url");
            }

            @Override
            public String getPostBody() {
                return request.optString("body", null);
            }

            @Override
            public String getUserAgent() {
                return request.optString("userAgent", null);
            }

            @Override
            public String getReferer() {
                return request.optString("referer", null);
            }

            @Override
            public void onError(int code, String error, String tag) {
                logger().err(".nativeHttpRequest failed " + code + ": " + error);
                sendNativeHttpResponse(tag, code, error);
            }

            @Override
            public void onCancelled2() {
                logger().log(".nativeHttpRequest cancelled", true);
            }

            @Override
            public void onResult(int responseCode, String responseBody, String tag) {
                sendNativeHttpResponse(tag, responseCode, responseBody);
            }

            @Override
            public String getTag() {
                return request.optString("tag", null);
            }

            @Override
            public int getTimeout() {
                return request.optInt("timeout", 30000);
            }
        });
    }

    public final void sendNativeHttpResponse(String tag, int code, String body) {
        WebDrivenView view = getConsumer();
        if (view == null) {
            logger().err(".nativeHttpResponse no view for the answer");
            return;
        }
        try {
            JSONObject response = new JSONObject().put("tag", tag).put("code", code).put("body", body);
            view.loadUrl("javascript:nativeHttpResponse(" + response.toString() + ")");
        } catch (JSONException e) {
            logger().err(".nativeHttpResponse " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------------------------------
    // messages to the page

    public boolean sendToWebApp(String message) {
        WebDrivenView view = getConsumer();
        if (view == null) {
            logger().warning(".sendToWebApp no view, message dropped");
            return false;
        }
        return view.sendJsonMessage(message);
    }

    public boolean sendMessageToWebApp(JSONObject message) {
        return sendToWebApp(message.toString());
    }

    public boolean sendJsonToWebApp(JSONObject message) {
        return sendMessageToWebApp(message);
    }

    /** Sends the text to the page as it is. */
    public boolean directSendMessageToWebApp(String data) {
        return sendToWebApp(data);
    }

    public boolean sendToWebApp(JSONObject message) {
        return sendMessageToWebApp(message);
    }

    /**
     * Sends {"action": action} to the page.
     */
    public boolean sendWebAppAction(String action) {
        try {
            return sendMessageToWebApp(new JSONObject().put("action", action));
        } catch (JSONException e) {
            logger().err(".sendWebAppAction " + e.getMessage());
            return false;
        }
    }

    public void sendActionToWebApp(String action) {
        sendWebAppAction(action);
    }

    /**
     * The message that presses a header button of the page:
     * {"action":"native_header","data":{"COD":code}}; null when it can't be built.
     */
    public JSONObject createActionMessage(String actionCode) {
        try {
            JSONObject data = new JSONObject().put("COD", actionCode);
            return new JSONObject().put("action", "native_header").put("data", data);
        } catch (JSONException e) {
            logger().err(".createActionMessage " + e.getMessage());
            return null;
        }
    }

    public boolean sendWebAppCommand(String actionCode) {
        JSONObject message = createActionMessage(actionCode);
        return message != null && sendMessageToWebApp(message);
    }

    /**
     * Asks the page to close its configure menu.
     *
     * @return the action sent, null when the page could not be told
     */
    public String closeConfigureMenu() {
        return sendWebAppAction("close_configure") ? "close_configure" : null;
    }

    // ------------------------------------------------------------------------------------------
    // native header

    public void setNavigationIcon(TwsToolbar.NavDefaultDrawable navigationIcon) {
        m_navigationIcon = navigationIcon;
    }

    public TwsToolbar.NavDefaultDrawable getNavigationIcon() {
        return m_navigationIcon;
    }

    /**
     * The code that back sends to the page; null lets back work as usual.
     */
    public void setBackActionCode(String backActionCode) {
        m_backActionCode = backActionCode;
    }

    public String getBackActionCode() {
        return m_backActionCode;
    }

    public void addHeaderButton(String text, String actionCode, String icon) {
        m_headerButtons.put(actionCode, StringUtils.isNotEmpty(text) ? text : actionCode);
    }

    public void removeHeaderButtons(Collection actionCodes) {
        for (Object code : actionCodes) {
            m_headerButtons.remove(code);
        }
    }

    public Map<String, String> getHeaderButtons() {
        synchronized (m_headerButtons) {
            return new LinkedHashMap<>(m_headerButtons);
        }
    }

    /**
     * The bound screen shows the header again.
     */
    public void updateToolbar() {
        WebDrivenView view = getConsumer();
        if (view instanceof WebDrivenFragment) {
            WebDrivenFragment fragment = (WebDrivenFragment) view;
            runOnUiThread(fragment::refreshToolbar);
        }
    }

    /**
     * What back sends to the page: the back code of its header; null when back works as usual.
     */
    public BackPressMessage createBackPressMessage() {
        String code = m_backActionCode;
        JSONObject message = code != null ? createActionMessage(code) : null;
        return message != null ? new BackPressMessage(message.toString()) : null;
    }

    /**
     * Sends what back means to the page; null when back works as usual. The message is kept even
     * when there was no view to send it to.
     */
    public BackPressMessage sendBackPressToWebApp() {
        BackPressMessage message = getBackPressMessage();
        if (message != null && !sendToWebApp(message.getMessage())) {
            logger().warning(".sendBackPressToWebApp the page didn't get " + message.getMessage());
        }
        return message;
    }

    // ------------------------------------------------------------------------------------------
    // server pages

    public WebDrivenCommand.Type getCommandType() {
        return commandType();
    }

    /** The type of the page's command to the server; none by default. */
    public WebDrivenCommand.Type commandType() {
        return getType();
    }

    public WebDrivenCommand.Type getType() {
        return null;
    }

    public WebAppHandshake createHandshake() {
        return createHomeDataProvider();
    }

    /** The handshake of the page, under the name the web-app subscriptions override; none by default. */
    public WebAppHandshake createHomeDataProvider() {
        return createCommand();
    }

    /** The handshake, under the name the web-app subscriptions override. */
    public WebAppHandshake createCommand() {
        return createResponseHandler();
    }

    public WebAppHandshake createResponseHandler() {
        return createWebApp();
    }

    public WebAppHandshake createWebApp() {
        return null;
    }

    /** The version of the handshake: getVersion. */
    public String handshakeContext() {
        return getVersion();
    }

    /**
     * The descriptor files this page needs from the server; none by default.
     */
    public WebAppDownloadRequest createDownloadRequest() {
        return getExtraDataSource();
    }

    public WebAppDownloadRequest getExtraDataSource() {
        return null;
    }

    /**
     * Client state sent with the handshake (STN); none by default.
     */
    public String additionalData(JSONObject readyData) {
        List flags = getFlags();
        if (flags == null) {
            return null;
        }
        try {
            return new JSONObject().put("flags", new org.json.JSONArray(flags)).toString();
        } catch (JSONException e) {
            logger().err(".additionalData " + e.getMessage());
            return null;
        }
    }

    /**
     * The server's data for the page; what is returned goes to the page. By default the payload
     * ("P"), else the whole message.
     */
    public String preProcessReceivedData(JSONObject serverData) {
        return handleMessage(serverData);
    }

    /** The same server data, under the name the web-app subscriptions override. */
    public String handleMessage(JSONObject serverData) {
        try {
            return processReceivedData(serverData, serverData.optString("T", null));
        } catch (JSONException e) {
            logger().err(".handleMessage " + e.getMessage());
            return null;
        }
    }

    /** The server data of the given type (T) for the page. */
    public String processReceivedData(JSONObject serverData, String type) throws JSONException {
        return onJsonResult(serverData);
    }

    /** The payload ("P") of the server data, else the whole message. */
    public String extractData(JSONObject serverData) {
        JSONObject payload = serverData.optJSONObject("P");
        return payload != null ? payload.toString() : serverData.toString();
    }

    /**
     * The page shows orders; they changed, so it is asked to reload them.
     */
    public void updateOrders() {
        if (webAppLoaded()) {
            sendWebAppAction("update_orders");
        }
    }

    public WebDrivenCallback commandCallback() {
        return new WebDrivenCallback() {
            @Override
            public void onMessage(String routing) {
                logger().log(".onMessage " + routing, true);
            }

            @Override
            public void onCommand(JSONObject body, AlertMessage header) {
                onServerData(body);
            }
        };
    }

    public final void onServerData(JSONObject body) {
        if (body == null) {
            return;
        }
        if ("HS".equals(body.optString("T"))) {
            m_handshakeReceived = true;
        }
        String data = preProcessReceivedData(body);
        if (data != null) {
            sendToWebApp(data);
        }
        try {
            onBridgeMessage(body, body.optJSONObject("P"));
        } catch (JSONException e) {
            logger().err(".onServerData " + e.getMessage());
        }
    }

    /**
     * A server message for the page went through the bridge; payload is its "P" part.
     */
    public void onBridgeMessage(JSONObject bridgeMsg, JSONObject payload) throws JSONException {
        logger().debug(".onBridgeMessage " + bridgeMsg.optString("T"));
    }

    public final void registerCommand() {
        WebDrivenCommand.Type type = getCommandType();
        if (type != null && m_command == null) {
            m_command = new WebDrivenCommand(commandCallback(), type.type(), webAppKey());
            Control.getInstance().registerCommand(m_command);
        }
    }

    public final void unregisterCommand() {
        WebDrivenCommand command = m_command;
        if (command != null) {
            m_command = null;
            Control.getInstance().unregisterCommand(command);
        }
    }

    public void sendHandshake() {
        WebAppHandshake handshake = createHandshake();
        if (handshake == null) {
            // Nothing to agree on: the page may talk to the server right away.
            m_handshakeReceived = true;
            return;
        }
        String payload = handshake.buildPayload(additionalData(m_readyState));
        if (payload != null) {
            try {
                sendToServer(new JSONObject(payload));
            } catch (JSONException e) {
                logger().err(".sendHandshake " + e.getMessage());
            }
        }
    }

    /**
     * Posts the page's JSON to the server, routed back by command type and web app key.
     */
    public void sendToServer(JSONObject json) {
        WebDrivenCommand.Type type = getCommandType();
        if (type == null) {
            logger().err(".sendToServer the web app has no server command type; dropped " + json.optString("action"));
            return;
        }
        JSONObject request = new JSONObject();
        try {
            fillRequest(request, json);
        } catch (JSONException e) {
            logger().err(".sendToServer " + e.getMessage());
            return;
        }
        Control.getInstance().sendMessage(JsonPostRequest.create(webAppKey(), type.type(), request.toString(), false), null);
    }

    /**
     * Fills the request to the server (rtObj) from the page's JSON: all of its fields.
     */
    public void fillRequest(JSONObject rtObj, JSONObject jsonObject) throws JSONException {
        addRequestParams(rtObj, jsonObject);
        addExtraParams(rtObj, jsonObject);
        addDataPayload(rtObj);
    }

    /** Parameters of the web app added to the request (p) made from the page's JSON (params); none by default. */
    public void addExtraParams(JSONObject p, JSONObject params) throws JSONException {
    }

    /** Data of the view added to the request to the server; none by default. */
    public void addDataPayload(JSONObject json) {
    }

    /** Puts the display attributes of the view's screen (theme, font scale) into the JSON. */
    public void fillPayload(JSONObject json, WebDrivenView view) {
        try {
            addDisplayAttributes(json);
        } catch (JSONException e) {
            logger().err(".fillPayload " + e.getMessage());
        }
    }

    /** Adds the page's parameters to the request: all of its fields. */
    public void addRequestParams(JSONObject rtObj, JSONObject jsonObject) throws JSONException {
        java.util.Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            rtObj.put(key, jsonObject.get(key));
        }
    }

    // ------------------------------------------------------------------------------------------
    // market data the page asked for

    public void markPending(String secKey) {
        if (StringUtils.isNotEmpty(secKey)) {
            m_pendingConids.add(secKey);
        }
    }

    public void clearPending(String conid) {
        m_pendingConids.remove(conid);
    }

    public void releasePending() {
        for (String conid : m_pendingConids) {
            Control.getInstance().releaseConid(conid);
        }
        m_pendingConids.clear();
    }

    // ------------------------------------------------------------------------------------------
    // errors and links

    /**
     * The SSO request of the page failed: the view shows it, and it is shown again to the next
     * activity that binds.
     */
    @Override
    public boolean onSsoRequestFailed(int errorCode, String errorMsg) {
        return handleError(errorCode, errorMsg);
    }

    /**
     * A load or SSO error of the page: the view shows it; true when a view showed it.
     */
    public boolean handleError(int errorCode, String errorMsg) {
        getActivityHandler().setLoginError(errorMsg);
        WebDrivenView view = getConsumer();
        if (view == null) {
            logger().err(".onSsoRequestFailed no view for: " + errorMsg);
            return false;
        }
        WebDrivenView.showLoadResult(errorCode, errorMsg, view);
        return true;
    }

    /**
     * A link the page asked the view to open: by default opened as openUrl does.
     */
    public boolean processUrl(WebDrivenView webDrivenView, String url) {
        return openUrl(url);
    }

    /**
     * Back within the page: a step back in its history, else the screen closes.
     */
    public void goBack() {
        WebDrivenView view = getConsumer();
        android.webkit.WebView webView = view != null ? view.getWebView() : null;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Opens a link of the page (an SSO link or a browser address).
     */
    public boolean openUrl(String url) {
        return openSsoLink(url, BrowserType.INTERNAL, null, true, null, null, null);
    }

    // ------------------------------------------------------------------------------------------
    // the members above under the names the web apps use

    /** Set while a request of the page waits for the server's answer. */
    public final AtomicBoolean requestPending = new AtomicBoolean(false);

    /** Opens the address in the browser the page asked for: outside the app when external. */
    public boolean openUrl(String url, boolean external, String title) {
        return openSsoLink(url, external ? BrowserType.EXTERNAL : BrowserType.INTERNAL, title, true, null, null, null);
    }

    /** The page asked to open the address in its data ("url"). */
    public void handleUrlOpen(JSONObject data) {
        String url = data.optString("url", null);
        if (StringUtils.isNotEmpty(url)) {
            openUrl(url);
        } else {
            logger().warning(".handleUrlOpen no url in " + data);
        }
    }

    /** Whether the editor of the portfolio pages is open over the page. */
    public volatile boolean m_pagesEditorOpen;

    /** Once the editor of the pages closes, the page loads again to show the edited pages. */
    public void setPagesEditorOpen(boolean open) {
        m_pagesEditorOpen = open;
        if (!open) {
            reload();
        }
    }

    /** The name of the subscription, as the web apps override it. */
    @Override
    public String getSubscriptionName() {
        return getSubscriptionId();
    }

    public String getSubscriptionId() {
        return super.getSubscriptionName();
    }

    public void runOnUi(Runnable action) {
        runOnUiThread(action);
    }

    /** The view that shows the page; null while none is bound. */
    public WebDrivenView webAppProvider() {
        return getConsumer();
    }

    /** Whether the subscription may serve again when its screen is created anew. */
    public boolean isReusable() {
        return false;
    }

    /** The actions of the page that go to the server, in addition to the common ones. */
    public List<String> getExtraActions() {
        return new ArrayList<>();
    }

    /** The screen shows again: the server's messages for the page reach it again. */
    public void resumeWebApp() {
        if (isSubscribed()) {
            registerCommand();
        }
    }

    /** The page follows the selected account from here on. */
    public void startListening() {
        Control.getInstance().addAccountListener(m_accountListener);
    }

    public void stopListening() {
        Control.getInstance().removeAccountListener(m_accountListener);
    }

    public final account.AccountFilter m_accountListener = this::onAccountChanged;

    /** The selected account changed: the page loads again for it. */
    public void onAccountChanged(account.Account account) {
        setCurrentAccount(account);
        reload();
    }

    /** The key of the page's command to the server. */
    public String commandTarget() {
        return webAppKey();
    }

    /** What takes the server's answers to the page's command. */
    public WebDrivenCallback commandPayload() {
        return commandCallback();
    }

    public String webAppVersion() {
        return getVersion();
    }

    public void onAttachActivity(BaseActivity activity) {
        attachActivity(activity);
    }

    /** A header button of the page: its title, its action code and its icon. */
    public void addHeaderAction(String icon, String actionCode, String title) {
        addHeaderButton(title, actionCode, icon);
    }

    public void removeHeaderActions(Collection actionCodes) {
        removeHeaderButtons(actionCodes);
    }

    public ConfigureMenuController configureMenuStateHolder() {
        return getConfigureMenuController();
    }

    /** The fragment that shows the page; null while none is bound. */
    public BaseFragmentHost getActiveFragment() {
        return fragmentHost();
    }

    /** Back was pressed on the screen: the page gets it when it asked for it, else the screen closes. */
    public void onBackPressed(BaseActivity activity) {
        if (sendBackPressToWebApp() == null) {
            activity.finish();
        }
    }

    /** What back means to the page; null when back works as usual. */
    public BackPressMessage getBackPressMessage() {
        return createBackPressMessage();
    }

    /** The header action message of the code. */
    public JSONObject toJsonObject(String actionCode) {
        return createActionMessage(actionCode);
    }

    /** A header button of the page was pressed: its action goes to the page. */
    public String handleAction(String actionCode) {
        sendWebAppCommand(actionCode);
        return null;
    }

    /** A header button the page added: its text, with the action it sends. */
    public void applyNavigation(String confirmationMessage, String text, String actionCode) {
        addHeaderButton(text, actionCode, null);
    }

    /** Removes the header buttons of these texts or action codes. */
    public void unregisterItems(Collection items) {
        for (Object item : items) {
            unregisterItem((String) item);
        }
    }

    public void unregisterItem(String item) {
        if (item == null) {
            return;
        }
        synchronized (m_headerButtons) {
            m_headerButtons.entrySet().removeIf(e -> item.equals(e.getKey()) || item.equals(e.getValue()));
        }
    }

    /** The page navigates to the address: the view loads it. */
    public void onNavigate(WebDrivenView view, String url) {
        if (view != null) {
            view.loadUrl(url);
        }
    }

    public void setLoadingState(boolean loading) {
        updateLoadingState(loading, getConsumer());
    }

    /** A JSON result of the server for the page; what is returned goes to the page. */
    public String onJsonResult(JSONObject result) throws JSONException {
        return processMessage(result);
    }

    /** A server message (T, P) for the page; what is returned goes to the page. */
    public String processMessage(JSONObject message) {
        return extractData(message);
    }

    /** True once the page reported that it is ready (the same flag as m_ready). */
    public final AtomicBoolean webAppReady = m_ready;

    /** The bound view of the page. */
    public WebDrivenView getView() {
        return getConsumer();
    }

    /** Appended to the address of the page; none by default. */
    public String getUrlSuffix() {
        return null;
    }

    /** Whether the page opens to roll a position over to another expiry; not by default. */
    public boolean isRolloverMode() {
        return false;
    }

    /** Runs the action on the UI thread after the work already queued there. */
    public void runAsync(Runnable action) {
        postDelayed(action, 0);
    }

    /** The quote item of the contract (conid and exchange spec) that the page named. */
    public app.quote.QuotePersistentItem buildQuoteItem(String conIdExStr) {
        return new app.quote.QuotePersistentItem(new app.contracts.ComboContract(conIdExStr));
    }

    /** The selection of the contract that the page picked, with its security type when given. */
    public app.contract.selection.ContractSelectedParcelable createSelection(String conIdExStr, String secType) {
        app.quote.QuotePersistentItem item = buildQuoteItem(conIdExStr);
        if (StringUtils.isNotEmpty(secType)) {
            item.setSecType(secType);
        }
        return new app.contract.selection.ContractSelectedParcelable(item);
    }

    /** The page picked a contract: its details open. */
    public void onItemSelected(app.quote.QuotePersistentItem.QuotePersistentItemBuilder item) {
        Activity activity = hostActivity();
        if (activity instanceof androidx.fragment.app.FragmentActivity) {
            new app.contracts.ContractOpener().openByKey(new ProgressState(), (androidx.fragment.app.FragmentActivity) activity, item.conIdEx.getSpec(), item.secType);
        } else {
            logger().warning(".onItemSelected can't open the contract: no activity");
        }
    }

    /** True once the page reported that it finished loading (the same flag as pageLoaded). */
    public final AtomicBoolean loaded = pageLoaded;

    /** The id of the account the page shows. */
    public String accountId() {
        account.Account account = getAccount();
        return account != null ? account.getAccountId() : null;
    }

    /** The page starts loading: the view shows the loading state. */
    public void startLoading() {
        setLoadingState(true);
    }

    public String commandKey() {
        return webAppKey();
    }

    public void setNavDrawable(TwsToolbar.NavDefaultDrawable navDrawable) {
        setNavigationIcon(navDrawable);
    }

    /** The account the page shows. */
    public account.Account getAccount() {
        account.Account account = getCurrentAccount();
        return account != null ? account : Control.getInstance().getSelectedAccount();
    }

    public account.Account account() {
        return getAccount();
    }

    /** Whether the user talks with the page (it takes typed input). */
    public boolean isInteractive() {
        return false;
    }

    /** The version of the tool the page talks to the server with. */
    public String getToolVersion() {
        return getVersion();
    }

    /** The key the server routes the page's command by. */
    public String getCommandId() {
        return webAppKey();
    }

    public String webAppId() {
        return webAppKey();
    }

    public WebDrivenCallback getCommandHandler() {
        return commandCallback();
    }

    /** The monitor id the handshake names: the version of the page. */
    public String getHandshakeParams() {
        return getVersion();
    }

    /** The data posted with the page's request; none by default. */
    public String getPostData() {
        return null;
    }

    /** Starts the page afresh: the state of the last page is dropped and the page loads again. */
    public void initWebApp() {
        pageLoaded.set(false);
        resetSubscriptionState();
        refresh();
    }

    public void reloadWebApp() {
        refresh();
    }

    /** The server's messages for the page reach it from here on. */
    public void subscribeToUpdates() {
        registerCommand();
    }

    public void unsubscribeFromUpdates() {
        unregisterCommand();
    }

    /** The address a protocol message of the page names ("url"), null when it names none. */
    public String parseUrl(JSONObject protocol) {
        return extractUrl(protocol);
    }

    public String extractUrl(JSONObject protocol) {
        JSONObject data = protocol.optJSONObject("data");
        return (data != null ? data : protocol).optString("url", null);
    }

    /** The attributes of the page's view: the language and the version. */
    public JSONObject addBaseAttributes(JSONObject attributes) throws JSONException {
        android.util.Pair language = app.locale.LanguageManager.getLanguagePair();
        attributes.put("lang", language != null ? language.first : null);
        attributes.put("version", getVersion());
        return attributes;
    }

    /** The display attributes: the theme and the font scale. */
    public JSONObject addDisplayAttributes(JSONObject attributes) throws JSONException {
        Activity activity = getActivity();
        if (activity != null) {
            attributes.put("theme", atws.shared.util.ThemeUtils.isDarkTheme(activity) ? "dark" : "light");
            attributes.put("fontScale", activity.getResources().getConfiguration().fontScale);
        }
        return attributes;
    }

    /** The client attributes: the platform and the app's version. */
    public JSONObject addClientAttributes(JSONObject attributes) throws JSONException {
        attributes.put("platform", "android");
        attributes.put("appVersion", utils.ConfigHolder.instance().appVersion());
        return attributes;
    }

    public ActivityHandler createActivityHandler() {
        Activity activity = getActivity();
        return createActivityHandler(activity != null && activity.getIntent() != null ? activity.getIntent().getExtras() : null);
    }

    /** The handler for the screen started with these arguments. */
    public ActivityHandler createActivityHandler(Bundle args) {
        return new ActivityHandler(args);
    }

    public final ActivityHandler getActivityHandler() {
        if (m_activityHandler == null) {
            m_activityHandler = createActivityHandler();
        }
        return m_activityHandler;
    }

    public DisplayParams displayParams() {
        return new DisplayParams();
    }

    /**
     * What waits for an activity: an SSO login error of the page is shown once an activity binds.
     */
    public class ActivityHandler {
        public final Bundle args;
        /**
         * The page address whose login failed.
         */
        public String url;
        public String loginError;

        public ActivityHandler() {
            this(null);
        }

        public ActivityHandler(Bundle args) {
            this.args = args;
        }

        public Bundle getArgs() {
            return args;
        }

        public void setLoginError(String error) {
            loginError = error;
            WebDrivenView view = getConsumer();
            WebAppParams params = view != null ? view.getWebAppSettings() : null;
            url = params != null ? params.getBaseUrl() : null;
        }

        public void onActivityAttached(Activity activity) {
            onActivityBound(activity);
        }

        public void onActivityBound(Activity activity) {
            if (activity instanceof BaseActivity) {
                onActivityCreated((BaseActivity) activity);
            }
        }

        public void onActivityCreated(BaseActivity activity) {
            showClientPortalLoginError(activity);
        }

        public void showClientPortalLoginError(BaseActivity parentActivity) {
            String error = loginError;
            if (StringUtils.isNotEmpty(error)) {
                loginError = null;
                Toast.makeText(parentActivity, error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * How the page is shown: what runs once it shows.
     */
    public static class DisplayParams {
        public Runnable shownAction;

        public DisplayParams onShown(Runnable action) {
            shownAction = action;
            return this;
        }

        public void notifyShown() {
            Runnable action = shownAction;
            if (action != null) {
                action.run();
            }
        }
    }

    /**
     * Handles the page messages common to every web app.
     */
    public interface MessageHandler {
        /**
         * @return true when the message was handled
         */
        boolean handle(WebDrivenSubscription subscription, JSONObject message, String action);
    }

    /**
     * ready, mounted, user input and configure-closed messages.
     */
    /**
     * The user name of the session as a (key, value) option for the page.
     */
    public static android.util.Pair<String, String> getUserName() {
        return new android.util.Pair<>("userName", atws.shared.app.BaseClient.getInstance().getUsername());
    }

    public static class DefaultMessageHandler implements MessageHandler {
        @Override
        public boolean handle(WebDrivenSubscription subscription, JSONObject message, String action) {
            if (!subscription.isCommonAction(action)) {
                return false;
            }
            JSONObject data = message.optJSONObject("data");
            if (subscription.getNativeBackButtons().contains(action)) {
                subscription.onWebAppClose(null);
                return true;
            }
            switch (action) {
                case "ready":
                    subscription.m_readyState = data != null ? data : new JSONObject();
                    subscription.m_ready.set(true);
                    subscription.onWebAppInitialized();
                    return true;
                case "mounted":
                    subscription.onWebAppMounted(data != null ? data : message);
                    return true;
                case "configure_closed":
                    subscription.onConfigureMenuClosed(data != null ? data.optString("flow", null) : null);
                    return true;
                case "close":
                    subscription.onWebAppClose(data != null ? data.optString("message", null) : null);
                    return true;
                default:
                    subscription.onUserInput(action, data);
                    return true;
            }
        }
    }

    /**
     * The left icons that a page's native header may ask for, by their code names.
     */
    public enum LeftIconType {
        BACK("back", TwsToolbar.NavDefaultDrawable.BACK),
        CLOSE("close", TwsToolbar.NavDefaultDrawable.CLOSE),
        MENU("menu", TwsToolbar.NavDefaultDrawable.HAMBURGER),
        NONE("none", TwsToolbar.NavDefaultDrawable.NONE);

        private final String m_codeName;
        private final TwsToolbar.NavDefaultDrawable m_navDrawable;

        LeftIconType(String codeName, TwsToolbar.NavDefaultDrawable navDrawable) {
            m_codeName = codeName;
            m_navDrawable = navDrawable;
        }

        /**
         * Case-insensitive; null when no type has this code name.
         */
        public static LeftIconType getByCodeName(String codeName) {
            for (LeftIconType type : values()) {
                if (type.m_codeName.equalsIgnoreCase(codeName)) {
                    return type;
                }
            }
            return null;
        }

        public TwsToolbar.NavDefaultDrawable navDrawable() {
            return m_navDrawable;
        }
    }

    /**
     * The page's "native_header" message, given to the header callbacks on the UI thread.
     */
    public static class NativeHeaderHandler {
        public final QuoteDetailsHandler callbacks;
        public final JSONObject message;

        public NativeHeaderHandler(QuoteDetailsHandler callbacks, JSONObject message) {
            this.callbacks = callbacks;
            this.message = message;
        }

        public void process() {
            BaseUIUtil.runOnUiThread(() -> callbacks.parseData(message));
        }
    }
}
