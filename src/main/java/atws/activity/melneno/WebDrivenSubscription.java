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
        bindFragment(fragment);
    }

    public void bindFragment(BaseFragmentHost fragment) {
        preBind(fragment);
    }

    /**
     * Whether a view shows the page now.
     */
    public boolean isBound() {
        return m_consumer != null;
    }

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
        registerCommand();
        resetAccountState();
        onSubscribeImpl();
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
        if (StringUtils.isNotEmpty(url)) {
            requestUrl(new WebViewUrl(url));
        } else {
            logger().warning(".onSubscribeImpl no address for the web app");
        }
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
     * The address given in the params of the bound view.
     */
    public String getWebAppUrl() {
        WebDrivenView view = getConsumer();
        WebAppParams params = view != null ? view.getWebAppSettings() : null;
        return params != null ? params.getBaseUrl() : null;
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
        return null;
    }

    /**
     * The type of the page: the one of the bound view.
     */
    public WebAppType webAppType() {
        WebDrivenView view = getConsumer();
        return view != null ? view.getWebAppType() : null;
    }

    public boolean isWebAppLoaded() {
        return webAppLoaded();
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

    // ------------------------------------------------------------------------------------------
    // loading

    @Override
    public boolean processCommand(WebViewUrl cmd) {
        return requestUrl(cmd);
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
        return action != null && (action.equals("ready") || action.equals("mounted") || action.equals("configure_closed") || action.startsWith("user_input"));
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
        return preProcessCustomSentData(message, action);
    }

    /**
     * Handles an action of the page; the returned text, when not null, goes back to the page.
     */
    public String preProcessCustomSentData(JSONObject data, String action) throws JSONException {
        logger().warning(".preProcessCustomSentData unhandled action '" + action + "'");
        return null;
    }

    /**
     * The actions that the server answers (sent as JSON posts).
     */
    public List getSupportedActions() {
        return Collections.emptyList();
    }

    public void onUserInput(String userInputAction, JSONObject data) {
        logger().log(".onUserInput " + userInputAction, true);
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
            view.loadUrl(response.toString());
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
        BackPressMessage message = createBackPressMessage();
        if (message != null && !sendToWebApp(message.getMessage())) {
            logger().warning(".sendBackPressToWebApp the page didn't get " + message.getMessage());
        }
        return message;
    }

    // ------------------------------------------------------------------------------------------
    // server pages

    public WebDrivenCommand.Type getCommandType() {
        return null;
    }

    public WebAppHandshake createHandshake() {
        return null;
    }

    /**
     * The descriptor files this page needs from the server; none by default.
     */
    public WebAppDownloadRequest createDownloadRequest() {
        return null;
    }

    /**
     * Client state sent with the handshake (STN); none by default.
     */
    public String additionalData(JSONObject readyData) {
        return null;
    }

    /**
     * The server's data for the page; what is returned goes to the page. By default the payload
     * ("P"), else the whole message.
     */
    public String preProcessReceivedData(JSONObject serverData) {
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
        JsonPostRequest request = JsonPostRequest.create(webAppKey(), type.type(), json.toString(), false);
        Control.getInstance().sendMessage(request, null);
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
     * Opens a link of the page (an SSO link or a browser address).
     */
    public boolean openUrl(String url) {
        return openSsoLink(url, BrowserType.INTERNAL, null, true, null, null, null);
    }

    public ActivityHandler createActivityHandler() {
        return new ActivityHandler();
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
            switch (action) {
                case "ready":
                    subscription.m_readyState = data != null ? data : new JSONObject();
                    subscription.onWebAppInitialized();
                    return true;
                case "mounted":
                    subscription.onWebAppMounted(data != null ? data : message);
                    return true;
                case "configure_closed":
                    subscription.onConfigureMenuClosed(data != null ? data.optString("flow", null) : null);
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
