/*
 * Drives one web application page inside an Android WebView: it configures the view, decides when
 * a URL must be loaded again, tracks whether the page is ready, and carries data both ways between
 * the page and native code. Java objects are exposed to the page as $app, $blobSupport and $ws.
 * $app carries JSON messages and options, $blobSupport saves blob downloads into the Downloads
 * folder, and $ws relays STOMP requests and web socket connection state. WebAppViewClient records
 * main-frame errors, clears the ready flag when a page starts and marks the page ready when it
 * finishes. setupWebView must run before pages load, and most methods return early once destroy
 * has cleared contextProvider.
 */
package atws.activity.melneno.restapiwebapp;

import control.Control;
import app.logging.Logger;
import app.logging.StringUtils;
import resources.StringResources;
import app.sso.SsoAuthenticator;
import app.subscription.NamedSubscription;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import atws.activity.base.Defaults;
import atws.activity.base.IAccountChooserProvider;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.WebDrivenView;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.AppPlatformInfo;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.ui.component.ContentState;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.MobileTool;
import atws.shared.util.SystemLinkUtils;
import atws.shared.util.ThemeUtils;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.DownloadManagerMediator;
import atws.shared.web.InjectingChromeClient;
import atws.shared.web.InjectionHost;
import atws.shared.web.JsInjector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.Base64Util;
import utils.CommonUtils2;
import utils.FeatureRegistry;
import utils.FeaturesHelper;
import utils.MiscUtils;
import utils.OptionalValue;
import utils.PrefixedLogger;
import utils.QueuedLogger;
import utils.UrlBuilder;
import utils.UrlSchemeChecks;

import melneno.ConsoleLogChromeClient;
import melneno.WebAppType;
import melneno.WebViewUrl;

import ws.StompRequest;
import ws.WebSocketConnection;
import ws.services.BaseWebSocketService;
import ws.services.ServiceFactory;

/**
 * Acts as the InjectionHost for InjectingChromeClient, which reads getScripts, and as the helper
 * behind its own WebAppDownloadListener. One instance serves one page at a time. Its state is the
 * ready flag, the last main-frame error and the bridge map.
 */
public class Gen2BaseWebAppProcessor implements InjectionHost, DownloadManagerMediator.DownloadHelper {
    protected InjectingChromeClient chromeClient;

    /**
     * Hosts that handleUrlOverride opens outside the web view. The match is exact, so other http
     * or https hosts keep loading in the page.
     */
    private static final List<String> allowedHosts = ObjectListUtils.asList("play.google.com");
    /**
     * Static, so ids handed out by $ws.webAppId are unique across all processors in the process,
     * starting at 0, until the int wraps.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private final QueuedLogger logger;
    /**
     * Maps each JavaScript global name to its bridge object. It is filled by createJsBridges and
     * walked by destroy, suspendBridges and resumeBridges. A concurrent map lets those walks run
     * while bridge callbacks arrive on other threads.
     */
    private final Map<String, WebviewJsBridge> bridges = new ConcurrentHashMap<>();
    private WebAppDownloadListener downloadListener;
    /**
     * Set at most once per page load by onWebappReady and cleared by resetLoading. While it is
     * false, loadWebViewDataInt reloads even the same URL and showLoadingIndicator may show the
     * spinner.
     */
    private final AtomicBoolean bleReady = new AtomicBoolean(false);
    /**
     * Read-only view of the headers map given to the constructor, or null. AppBridge merges it
     * over the mandatory options.
     */
    private final Map<String, ?> sharedOptions;
    /**
     * Argument of the first onWebappReady call for the current page. updateUiOnReady passes it on
     * to showError.
     */
    private Integer bleReadyHeight;
    /**
     * Read-only view of the extra params given to the constructor, or null. It feeds the injected
     * options script and AppBridge.requestedParam.
     */
    private final Map<String, Object> webAppParams;


    @Nullable
    protected WebDrivenView contextProvider;
    /**
     * Error code of the current main-frame load, or null. It is reset before each load, set by
     * onReceivedError or onReceivedHttpError, and read in onPageFinished.
     */
    private Integer httpErrorCode = null;

    public Gen2BaseWebAppProcessor(@Nullable WebDrivenView contextProvider) {
        this(contextProvider, null, null);
    }

    public Gen2BaseWebAppProcessor(
            @Nullable WebDrivenView contextProvider,
            Map<String, ?> headers,
            Map<String, Object> extraParams
    ) {
        // Builds a log prefix that ties log lines to the owning screen. For a Fragment named
        // Quotes the prefix looks like Quotes{1b2c3d} -> Gen2BaseWebAppProcessor@12345, with the
        // fragment's identity hash in hex. Other named providers get this processor's own hash
        // code after '@' instead.
        this.contextProvider = contextProvider;
        StringBuilder loggerPrefix = new StringBuilder();
        if (contextProvider instanceof NamedSubscription) {
            loggerPrefix.append(((NamedSubscription) contextProvider).getSubscriptionName());
            if (contextProvider instanceof Fragment) {
                loggerPrefix.append("{").append(Integer.toHexString(System.identityHashCode(contextProvider))).append("}");
            } else {
                loggerPrefix.append("@").append(hashCode());
            }
            loggerPrefix.append(" -> ");
        }
        loggerPrefix.append(getProcessorName()).append("@").append(hashCode());
        logger = new QueuedLogger(loggerPrefix.toString());

        logger.debug(".new instance");
        // Collections.unmodifiableMap returns a read-only view, so changes the caller makes later
        // to the original maps still show through.
        sharedOptions = headers == null ? null : Collections.unmodifiableMap(headers);
        webAppParams = extraParams == null ? null : Collections.unmodifiableMap(extraParams);
    }

    public static Gen2BaseWebAppProcessor newInstance(@Nullable WebDrivenView contextProvider) {
        return createWithParams(contextProvider, null, null);
    }

    public static Gen2BaseWebAppProcessor createWithParams(
            @Nullable WebDrivenView contextProvider,
            Map<String, ?> headers,
            Map<String, Object> extraParams
    ) {
        return new Gen2BaseWebAppProcessor(contextProvider, headers, extraParams);
    }

    /**
     * Hides the current account id inside a URL or payload before it is logged, using
     * CommonUtils2.replaceEncoded.
     */
    protected static String maskSensitiveData(String url) {
        String currentAccountId = UrlBuilder.getCurrentAccountId();
        return CommonUtils2.replaceEncoded(url, currentAccountId);
    }

    /**
     * Destroys and drops every bridge, then clears contextProvider so that later WebView and
     * bridge callbacks return early. Finally it detaches this host from the injecting chrome
     * client, if one was created.
     */
    public void destroy() {
        getLogger().debug(".destroy");
        bridges.forEach(Gen2BaseWebAppProcessor::destroyBridge);
        bridges.clear();
        contextProvider = null;
        if (chromeClient != null) {
            chromeClient.clearHost();
        }
    }

    private static void destroyBridge(String name, WebviewJsBridge bridge) {
        bridge.onDestroy();
    }

    public DownloadManagerMediator getDownloadListener() {
        return downloadListener;
    }

    /**
     * Shared allowlist, reached from WebAppViewClient.getAllowedHosts, which subclasses of the
     * client may override.
     */
    protected static List<String> getAllowedHosts() {
        return allowedHosts;
    }

    /**
     * The options shared with the page's bridge (its headers map); null when there are none.
     */
    /**
     * Whether the processor serves its page; screens that always serve theirs say so.
     */
    public boolean isEnabled() {
        // Becomes false after destroy or after setContextProvider(null).
        return contextProvider != null;
    }

    public QueuedLogger getBridgeLog() {
        return logger;
    }

    /**
     * Returns the unmodifiable headers map given at construction, or null when none was given.
     */
    public Map<String, ?> getSharedOptions() {
        return sharedOptions;
    }

    /**
     * The process-wide id counter behind $ws.webAppId.
     */
    public static AtomicInteger getRequestCounter() {
        return requestCounter;
    }

    /**
     * Hook run from onWebappReady when the page type needs JS injections and no main-frame error
     * was recorded. The base class injects nothing.
     */
    protected void prepareJsInjections(WebView webView) {
        // do nothing
    }

    /**
     * Registers the three bridges in the shared map under the names the page calls them by.
     * Calling it again replaces the entries with fresh instances. AppBridge gets both constructor
     * maps so it can answer requestedOption and requestedParam.
     */
    protected Map<String, WebviewJsBridge> createJsBridges() {
        AppBridge appInterface = new AppBridge();
        appInterface.setHeadersMap(sharedOptions);
        appInterface.setOptionsMap(webAppParams);
        bridges.put("$app", appInterface);
        bridges.put("$blobSupport", new BlobSupportBridge());
        bridges.put("$ws", new WebSocketBridge());
        return bridges;

    }

    /**
     * Marks the page as ready once and updates the UI unless the web app reports readiness itself.
     */
    protected void onWebappReady(Integer readyHeight) {
        // getAndSet makes this body run once per page load, even if both onPageFinished and later
        // callbacks arrive. resetLoading clears the flag for the next load.
        if (!bleReady.getAndSet(true)) {
            bleReadyHeight = readyHeight;
            boolean haveOnReadyUrl = false;
            if (contextProvider != null) {
                WebView webView = contextProvider.getWebView();
                WebAppType url2load = contextProvider.getWebAppType();
                // Page types that show an on-ready message leave the UI update to the page's own
                // ready message, which AppBridge.sendJSON routes through handleWebappMessage to
                // updateUiOnReady.
                haveOnReadyUrl = url2load.showOnReadyMessage();
                // onPageFinished passes the main-frame error code here, so a null value means the
                // load succeeded. Only then, and only for page types that need them, are
                // injections prepared.
                if ((readyHeight == null) && (webView != null) && (url2load.needJSInjections())) {
                    prepareJsInjections(webView);
                }
            }

            if (!haveOnReadyUrl) {
                updateUiOnReady(null);
            }
        }
    }

    /**
     * Updates UI when Web Application is ready.
     * In particular hiding error, spinner and progress and showing WebView.
     * Setting WebView's height as Web Application reported if autoLogIn is enabled and size is not empty.
     */
    protected void updateUiOnReady(@Nullable Integer readyHeight) {
        // Copied to a local because destroy may clear the field from another thread while this
        // runs.
        WebDrivenView localCP = contextProvider;
        if (localCP == null) {
            getLogger().debug(".updateUIonWebappReady UI can't be updated. Context provider is null");
            return;
        }

        WebView webView = localCP.getWebView();
        if (webView != null) {
            // A null height becomes 0. The layout is then left unchanged, so a reported height is
            // applied only when it is positive and auto login is on. For example, 480 sets the web
            // view to 480 px.
            int height = MiscUtils.valueOrDefaultInt(readyHeight, 0);
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            if ((height > 0) && localCP.isAutoLoginEnabled()) {
                layoutParams.height = height;
                webView.setLayoutParams(layoutParams);
            }
            BaseUIUtil.setVisibleOrGone(localCP.getWebView(), true);
        }

        BaseUIUtil.setVisibleOrGone(localCP.getSpinnerView(), false);
        BaseUIUtil.setVisibleOrGone(localCP.getErrorView(), false);
        if (localCP.getProgressBar() != null) {
            BaseUIUtil.setVisibleOrGone(localCP.getProgressBar(), false);
        }

        // Passes the loaded URL and the height saved by onWebappReady to the provider after the
        // spinner, error and progress views are hidden.
        localCP.showError(webView != null ? webView.getUrl() : null, bleReadyHeight);

        // The account chooser is shown only when the page type supports it and the provider
        // implements IAccountChooserProvider.
        if (localCP.getWebAppType().supportAccountChooser() && localCP instanceof IAccountChooserProvider) {
            ((IAccountChooserProvider) localCP).setAccountChooserVisible(true);
        }
    }

    /**
     * Loads an address typed in by the user (debug menu) into the page's web view.
     */
    public void processInput(String url) {
        // The typed address is used both as the URL and its display form, and it is flagged for
        // reload so it loads even if it matches the current page.
        WebView webView = contextProvider != null ? contextProvider.getWebView() : null;
        if (webView != null) {
            loadWebViewDataInt(webView, new WebViewUrl(url, url).setReloadRequired(true));
        }
    }

    /**
     * Loads the web application URL unless the same page is already loaded and ready.
     *
     * @param currentUrl - Web application URL.
     */
    @UiThread
    protected void loadWebViewDataInt(WebView webView, WebViewUrl currentUrl) {

        // Returns here after destroy, because the checks below read the provider's page type and
        // subscription.
        if (contextProvider == null) {
            return;
        }

        // The current URL is decoded before comparison so that an encoded and a plain form of the
        // same address compare equal.
        String alreadyLoadedUrl = webView.getUrl();
        if (StringUtils.isNotEmpty(alreadyLoadedUrl)) {
            alreadyLoadedUrl = MiscUtils.decodeUrl(alreadyLoadedUrl, getLogger());
        }

        String needLoadUrl = StringUtils.normalizeUrl(currentUrl.getUrl());
        // Pages that talk to the iServer must reload until the subscription has received its
        // handshake.
        final boolean needHandshake = contextProvider.getWebAppType().iServerInteraction() && !contextProvider.getSubscription().isHandshakeReceived();
        final boolean reloadNeeded = currentUrl.isReloadRequired();
        final boolean sameUrl = StringUtils.isSameUrl(alreadyLoadedUrl, needLoadUrl);

        // Loading is skipped only when no handshake is pending, no reload was asked for, the URL
        // is the same and the ready signal has arrived. In every other case the URL is loaded.
        final boolean needToLoad = (needHandshake || reloadNeeded ||
                !sameUrl || !isReadySignalReceived());

        if (!needToLoad) {
            return;
        }

        // Theme cookies are set before loadUrl so the first request already carries them.
        WebHtmlUtil.setThemeCookies(needLoadUrl, webView.getContext());

        String printableUrl = toDisplayUrl(needLoadUrl);

        // Cleared before loading so onPageFinished sees only errors from this load, not from the
        // previous page.
        this.httpErrorCode = null;
        // GuardedWebView logs the display form of the URL alongside the real one it loads.
        if (webView instanceof GuardedWebView) {
            ((GuardedWebView) webView).loadUrlWithLog(needLoadUrl, printableUrl);
        } else {
            webView.loadUrl(needLoadUrl);
        }

        logger.dispatchFlagged(".loadWebViewDataInt Web app loaded. URL = " + printableUrl, WebDrivenFragment.EXTENDED_LOGGING);

        if (getLogger().isVerbose()) {
            // The reason is chosen in the same order as the load condition. The last case covers a
            // same-URL load whose only trigger is the missing ready signal.
            String reason;
            if (needHandshake) {
                reason = "Webapp with iServer handshake. Handshake is not received yet";
            } else if (reloadNeeded) {
                reason = "Reload requested programmatically";
            } else if (!sameUrl) {
                reason = "URL are different. currentURL: " + alreadyLoadedUrl + " requestedURL: " + needLoadUrl;
            } else {
                reason = "Page was not loaded";
            }
            logger.info(".loadWebViewDataInt loading reason: " + reason);
        }
    }

    public void loadWebViewData(@Nullable WebViewUrl curUrl) {
        if (contextProvider != null) {
            Activity activity = contextProvider.getActivity();
            if (activity != null) {
                // loadWebViewDataInt is marked @UiThread, so the work is posted to the activity's
                // UI thread.
                activity.runOnUiThread(() -> loadWebViewDataOnUi(curUrl));
            } else {
                logger.error(".loadWebViewData Webapp is not loaded. Activity is null");
            }
        }
    }

    protected String escapeNewlines(String request) {
        // Turns real newlines into the two characters backslash and n, so the text stays on one
        // line when placed inside a JavaScript string. For example, a, newline, b becomes a\nb.
        return request.replaceAll("\n", "\\\\n");
    }

    protected String toDisplayUrl(String processedUrl) {
        // Display form of a URL for logs, built by BaseUIUtil.buildExchangeTags.
        return BaseUIUtil.buildExchangeTags(processedUrl);
    }

    /** The host whose params the injected scripts carry: this processor. */
    public InjectionHost owner() {
        return this;
    }

    protected QueuedLogger getLogger() {
        return logger;
    }

    protected String getProcessorName() {
        return "Gen2BaseWebAppProcessor";
    }

    /**
     * Forwards the suspend hook to each registered bridge. WebSocketBridge reacts by dropping its
     * pending requests and telling the page its session is suspended.
     */
    public void suspendBridges() {
        bridges.forEach(Gen2BaseWebAppProcessor::suspendBridge);
    }

    private static void suspendBridge(String name, WebviewJsBridge bridge) {
        bridge.onSuspend();
    }

    /**
     * Forwards the resume hook to each bridge. WebSocketBridge reacts by telling the page its
     * session resumed.
     */
    public void resumeBridges() {
        bridges.forEach(Gen2BaseWebAppProcessor::resumeBridge);
    }

    private static void resumeBridge(String name, WebviewJsBridge bridge) {
        bridge.onResume();
    }

    /**
     * Tells the page that its screen went to the background.
     */
    public void onFragmentHidden() {
        sendToWebApp("{\"action\":\"fragment_hidden\"}");
    }

    /**
     * Tells the page that its screen is shown again.
     */
    public void onFragmentShown() {
        sendToWebApp("{\"action\":\"fragment_shown\"}");
    }

    /**
     * Parses a message from the page. Only the "ready" action is acted on, and every path returns
     * false, so sendJSON still forwards the raw message to the native app afterwards. Invalid JSON
     * is logged and ignored.
     */
    private boolean handleWebappMessage(String data) {
        try {
            JSONObject message = new JSONObject(data);
            String action = message.optString("action");
            if ("ready".equals(action)) {
                Integer readyHeight = null;
                JSONObject jsonData = message.optJSONObject("data");
                if (jsonData != null) {
                    String height = jsonData.optString("height");
                    if (StringUtils.isNotEmpty(height)) {
                        try {
                            // The height may be "120px", read as 120, or "48dp", converted by
                            // dpToPx after rounding 48. A bare number such as "37.6" rounds to 38.
                            // Text that does not parse is logged and leaves the height null.
                            if (height.endsWith("px")) {
                                height = height.substring(0, height.length() - 2);
                            } else if (height.endsWith("dp")) {
                                height = height.substring(0, height.length() - 2);
                                readyHeight = BaseUIUtil.dpToPx(Math.round(Float.parseFloat(height)));
                            }
                            if (readyHeight == null) {
                                readyHeight = Math.round(Float.parseFloat(height));
                            }
                        } catch (NumberFormatException nfe) {
                            getLogger().error(".handleSpecificWebappMessages can't parse string: '" + height + "' as integer");
                        }
                    }
                }
                WebDrivenView localCP = contextProvider;
                Activity activity = localCP != null ? localCP.getActivity() : null;
                if (activity != null) {
                    final Integer finalHeight = readyHeight;
                    // The page calls this bridge on a background thread, so the UI update is
                    // posted to the activity's UI thread. This path calls updateUiOnReady directly
                    // and does not touch the ready flag.
                    activity.runOnUiThread(() -> applyReadyHeight(finalHeight));
                } else {
                    getLogger().error(".handleSpecificWebappMessages can't update UI. Activity is null");
                }

                return false;
            }
        } catch (JSONException e) {
            getLogger().error(".handleSpecificWebappMessages can't parse string: '" + data + "' to JSON object");
        }
        return false;
    }

    private void applyReadyHeight(Integer readyHeight) {
        updateUiOnReady(readyHeight);
    }

    private void loadWebViewDataOnUi(WebViewUrl curUrl) {
        if (contextProvider != null) {
            WebView webView;
            // A reload goes to the primary web view, while a normal load goes to whichever web
            // view the provider currently shows.
            if (curUrl.isReloadRequired()) {
                webView = contextProvider.getPrimaryWebView();
            } else {
                webView = contextProvider.getWebView();
            }

            if (webView != null) {
                if (StringUtils.isNotEmpty(curUrl.getUrl())) {
                    loadWebViewDataInt(webView, curUrl);
                } else {
                    // An empty URL cannot be loaded, so the provider shows its failure state
                    // instead.
                    contextProvider.showLoadingFailed();
                    logger.dispatchFlagged(".loadWebViewData Web app not loaded, url is null", WebDrivenFragment.EXTENDED_LOGGING);
                }
            }
        } else {
            logger.error(".loadWebViewData Webapp is not loaded. context is null");
        }
    }

    private void evaluateJs(WebView webView, String script) {
        JsInjector.injectScripts(webView, Collections.singletonList(script), OptionalValue.empty(), getLogger());
    }

    /**
     * The script prefers a page-defined global sendToWebApp function and otherwise falls back to
     * $app.receive. processedData is placed as a raw JavaScript expression, so it must already be
     * a literal such as a JSON object.
     */
    protected String buildReceiveScript(String processedData) {
        return "javascript: " +
                "if (typeof sendToWebApp === 'function') { " +
                "sendToWebApp(" + processedData + ") } " +
                "else { " +
                "$app.receive(" + processedData + ") }";
    }

    /**
     * Must run on the UI thread. sendToWebApp posts it there.
     */
    protected void sendToWebAppOnUi(WebView webView, String processedData) {
        JsInjector.injectScripts(webView, Collections.singletonList(buildReceiveScript(processedData)), OptionalValue.empty(), getLogger());
    }

    /**
     * Hook called when a page starts loading.
     */
    protected void resetPageState() {
        // do nothing
    }

    /**
     * Returns true once the page finished loading and was marked ready.
     */
    protected boolean isReadySignalReceived() {
        // Reflects bleReady, which onWebappReady sets and resetLoading clears.
        return bleReady.get();
    }

    @Override
    public boolean isReady() {
        // True only when a subscription exists and has a ready state. No provider or no
        // subscription gives false.
        boolean result = false;
        if (contextProvider != null) {
            WebDrivenSubscription subscription = contextProvider.getSubscription();
            if (subscription != null) {
                result = subscription.getReadyState() != null;
            }
        }
        return result;
    }

    @Override
    public boolean isProgressShowing() {
        // True when a provider exists and reports isUrlAllowed. WebAppDownloadListener uses this
        // to suppress its completion message.
        return contextProvider != null
                && contextProvider.isUrlAllowed();
    }

    protected boolean isFullScreenRequired() {
        // True only when the subscription supports full screen and the activity is a ContentState
        // whose isEmpty2 returns true. Any missing piece gives false.
        boolean fullScreenRequired = false;
        if (contextProvider != null) {
            WebDrivenSubscription subscription = contextProvider.getSubscription();
            if (subscription != null && subscription.isFullScreenSupported()) {
                Activity activity = contextProvider.getActivity();
                if (activity instanceof ContentState) {
                    fullScreenRequired = ((ContentState) activity).isEmpty2();
                }
            }
        }
        return fullScreenRequired;
    }

    @Override
    public Integer getError() {
        // The error code of the current main-frame load, or null when none was recorded.
        return httpErrorCode;
    }

    public void resetLoading() {
        getLogger().info(".resetLoading");
        // Clearing the flag lets the next onWebappReady run again and makes loadWebViewDataInt
        // load even the same URL. The chrome client's injection state is reset so scripts are
        // injected again into the new page.
        bleReady.set(false);
        if (chromeClient != null) {
            chromeClient.resetInjectionState();
        }
    }

    @Override
    public List getScripts() {
        // The default scripts are copied into a new list so that adding the options script does
        // not change JsInjector's own list.
        List scripts = new ArrayList<>(JsInjector.getDefaultScripts());
        RestWebAppSsoParamsMgr.ParamsHolder sso = getSsoParams();
        // The SSO user id becomes the session id in the options script, or null when getSsoParams
        // finds no valid credentials.
        String sessionId = sso != null ? sso.getUserId() : null;
        // add script with json data
        scripts.add(JsInjector.buildOptionsScriptForApp(
                this,
                webAppParams,
                isFullScreenRequired(),
                sessionId,
                getLogger()
        ));
        return scripts;
    }

    protected void addJavascriptInterfaces(WebView webView) {
        // Each bridge is exposed under its map key, such as $app, and this must happen before the
        // page loads for the page to see it.
        for (Map.Entry<String, WebviewJsBridge> bridge : createJsBridges().entrySet()) {
            webView.addJavascriptInterface(bridge.getValue(), bridge.getKey());
        }
    }

    public void refreshDownloads() {
        if (contextProvider != null) {
            // downloadListener is assigned in setupWebView, so this relies on that having run
            // first.
            downloadListener.retryDownload();
        }
    }

    @Override
    public void hideProgress() {
        if (contextProvider != null) {
            // Swaps the web view for the spinner and shows the "downloading file" text in the
            // error view while a download proceeds.
            BaseUIUtil.setVisibleOrGone(contextProvider.getSpinnerView(), true);
            BaseUIUtil.setVisibleOrGone(contextProvider.getWebView(), false);
            TextView errorView = contextProvider.getErrorView();
            if (errorView != null) {
                errorView.setText(StringResources.getString(R.string.DOWNLOADING_FILE));
                BaseUIUtil.setVisibleOrGone(errorView, true);
            }
        }
    }

    public void sendNativeHttpResponse(String httpResponse) {
        if (httpResponse == null || contextProvider == null) {
            return;
        }
        // httpResponse is inserted as a raw expression into a call to the page's
        // nativeHttpResponse function.
        String script = "javascript:nativeHttpResponse(" + httpResponse + ")";
        Activity activity = contextProvider.getActivity();
        WebView webView = contextProvider.getWebView();
        if (activity != null && webView != null) {
            // Evaluation is posted to the activity's UI thread, and nothing is sent when the
            // activity or web view is gone.
            activity.runOnUiThread(() -> evaluateJs(webView, script));
        }

    }

    protected void sendToNativeApp(String processedData) {
        if (contextProvider == null) {
            return;
        }
        WebDrivenSubscription subsc = contextProvider.getSubscription();
        if (subsc != null) {
            subsc.sendToNativeApp(processedData);
        } else {
            logger.error(".sendToNativeApp failed due null subscription");
        }
    }

    /**
     * Returns true once the script is posted to the UI thread, not after the page received it. It
     * returns false for a destroyed processor, null data, or a missing activity or web view.
     */
    public boolean sendToWebApp(String processedData) {
        if (contextProvider == null) {
            return false;
        }

        if (processedData != null) {
            if (Control.isDebugEnabled()) {
                // Payloads are logged only in debug builds, with the account id masked.
                logger.dispatchFlagged(".sendToWebApp processedData: " + maskSensitiveData(processedData), true);
            }
            Activity activity = contextProvider.getActivity();
            WebView webView = contextProvider.getWebView();
            if (activity != null && webView != null) {
                activity.runOnUiThread(() -> sendToWebAppOnUi(webView, processedData));
                return true;
            }
        }
        return false;
    }

    public void setupWebView(WebView webView) {
        if (contextProvider == null) {
            return;
        }
        // Page types that hide their container until the web app loads start with the content view
        // gone.
        BaseUIUtil.setVisibleOrGone(
                contextProvider.getContentView(),
                !contextProvider.getWebAppType().hideContainerBeforeWebappLoaded()
        );
        // Settings, clients and JavaScript interfaces are all set up here, before any URL is
        // loaded, so the first page already sees its bridges and injections.
        configureWebSettings(webView);
        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(createWebChromeClient());
        webView.setVerticalScrollBarEnabled(contextProvider.isDownloadAllowed());
        webView.setHorizontalScrollBarEnabled(contextProvider.canShowPage());

        addJavascriptInterfaces(webView);
        WebDrivenSubscription subsc = contextProvider.getSubscription();
        // Kept in a field so that refreshDownloads and getDownloadListener can reach the same
        // listener later.
        downloadListener = createDownloadListener(subsc);
        webView.setDownloadListener(downloadListener);
        applyViewSettings(webView);
    }

    protected void configureWebSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        atws.shared.web.WebAppParams storageParams = contextProvider != null ? contextProvider.getWebAppSettings() : null;
        // DOM storage stays on unless the provider's settings say storage is disabled. Missing
        // settings count as enabled.
        webSettings.setDomStorageEnabled(storageParams == null || storageParams.isStorageEnabled());
        webSettings.setDefaultFontSize(BaseUIUtil.getLogoSizeInPx());
        // A text zoom of 100 percent keeps page text from scaling with the system font size.
        webSettings.setTextZoom(100);
        if (contextProvider != null) {
            if (contextProvider.isWebAppReady()) {
                enableZoom(webSettings);
            }
            webSettings.setSupportMultipleWindows(contextProvider.isFullScreen());
            webSettings.setMediaPlaybackRequiresUserGesture(contextProvider.isBackNavigationEnabled());
            WebHtmlUtil.enableFileAccess(webView);
        }
    }

    protected void enableZoom(WebSettings webSettings) {
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
    }

    protected RestWebAppSsoParamsMgr.ParamsHolder getSsoParams() {
        // Returns the provider's SSO params only when the provider exists, asks for an SSO token
        // and the params are valid. Otherwise it returns null and logs why.
        RestWebAppSsoParamsMgr.ParamsHolder result = null;
        if (contextProvider != null) {
            if (contextProvider.needsSsoToken()) {
                result = RestWebAppSsoParamsMgr.getParams(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2);
            } else {
                getLogger().error(".ssoParams native doesn't expect to provide SSO credentials, but webapp requests it");
            }
        } else {
            getLogger().error(".ssoParams context provider is missing");
        }
        if ((result != null) && !result.isValid()) {
            result = null;
        }
        return result;
    }

    protected void showLoadingIndicator() {
        // The spinner is shown only while the ready signal has not arrived, so a late call cannot
        // cover a page that is already ready.
        if (contextProvider != null && !bleReady.get()) {
            BaseUIUtil.setVisibleOrGone(contextProvider.getSpinnerView(), true);
        }
    }

    /**
     * Replaces the view this processor drives. Passing null has the same effect as destroy on the
     * checks that read this field.
     */
    public void setContextProvider(@Nullable WebDrivenView webDrivenView) {
        contextProvider = webDrivenView;
        logger.debug(".contextProvider: " + webDrivenView);
    }

    /**
     * Factory hook so subclasses can supply their own download listener.
     */
    protected WebAppDownloadListener createDownloadListener(WebDrivenSubscription subscription) {
        return new WebAppDownloadListener(this, logger, subscription);
    }

    @Override
    public Activity getActivity() {
        return contextProvider != null ? contextProvider.getActivity() : null;
    }

    protected WebChromeClient createWebChromeClient() {

        if (contextProvider == null) {
            getLogger().error(".createWebChromeClient context provider missed. Using BaseWebChromeClient");
            return new ConsoleLogChromeClient(getLogger());
        }

        // Only page types that need JS injections get an InjectingChromeClient. It is kept in
        // chromeClient so that resetLoading and destroy can reach it. Other types get a client
        // that only logs the console.
        if (contextProvider.getWebAppType().needJSInjections()) {
            chromeClient = new InjectingChromeClient(this, getLogger());
            return chromeClient;
        } else {
            return new ConsoleLogChromeClient(getLogger());
        }
    }

    protected WebViewClient createWebViewClient() {
        return new WebAppViewClient();
    }

    private void applyViewSettings(WebView webView) {
        webView.setBackgroundColor(contextProvider.getTopOffset());
        webView.setOverScrollMode(contextProvider.getMaxRetries());
    }

    protected class WebAppDownloadListener extends DownloadManagerMediator implements DownloadListener {

        private final WebDrivenSubscription subscription;

        protected WebAppDownloadListener(DownloadHelper helper, Logger logger, WebDrivenSubscription subscription) {
            // The helper is this processor, so isProgressShowing and getActivity come from
            // Gen2BaseWebAppProcessor.
            super(helper, logger, null);
            this.subscription = subscription;
        }

        @Override
        protected BroadcastReceiver createCompletionReceiver(final long downloadID) {
            // When a subscription exists, it builds the receiver that reacts when the download
            // finishes. Otherwise the mediator's default receiver is used.
            if (subscription != null) {
                return subscription.createDownloadReceiver(downloadID);
            }
            return super.createCompletionReceiver(downloadID);
        }

        @Override
        public String getCompletedMessage() {
            // Returns no completion message while isProgressShowing is true, and otherwise the
            // mediator's default message.
            return getHelper().isProgressShowing()
                    ? null
                    : super.getCompletedMessage();
        }

        @Override
        public void enqueueDownload(
                Activity activity,
                String url,
                String userAgent,
                String contentDisposition) {
            if (contextProvider == null) {
                return;
            }

            // Uses the URL the mediator stored for the current download. Blob URLs exist only
            // inside the page, so they are fetched there by JsInjector.downloadBlob rather than by
            // the system download manager.
            String downloadURL = getUrl();
            if (UrlSchemeChecks.isBlobUrl(Uri.parse(downloadURL).getScheme())) {
                WebView webView = contextProvider.getWebView();
                String mimeType = getMimeType();
                if (StringUtils.isNotEmpty(downloadURL) && StringUtils.isNotEmpty(mimeType) && webView != null) {
                    // The file name comes from the URL, the Content-Disposition header and the
                    // MIME type. The blob is fetched only when the URL and MIME type are non-empty
                    // and a web view exists.
                    String filename = composeFileName(downloadURL, getContentDisposition(), mimeType);
                    JsInjector.downloadBlob(webView, downloadURL, filename);
                } else {
                    Gen2BaseWebAppProcessor.this.getLogger().error(".DownloadFileListener.addDownloadRequest failed. " +
                            "downloadURL: " + downloadURL + " mimeType: " + mimeType + " webView: " + webView);
                }
            } else {
                super.enqueueDownload(activity, url, userAgent, contentDisposition);
            }
        }

        @Override
        public String getLogName() {
            return "DownloadFileListener";
        }
    }


    protected class WebAppViewClient extends WebViewClient {
        /**
         * A callback offering no tools and no parameters. Subclasses can return their own from
         * getMobileToolCallback.
         */
        private final MobileTool.ToolCallback toolCallback = new MobileTool.ToolCallback() {
            @Override
            public List<String> getTools() {
                return null;
            }

            @Override
            public String getParameter(MobileTool mobileTool) {
                return null;
            }
        };

        protected MobileTool.ToolCallback getMobileToolCallback() {
            return toolCallback;
        }

        protected List<String> getAllowedHosts() {
            return Gen2BaseWebAppProcessor.getAllowedHosts();
        }

        private void setWhiteBodyColor(WebView webView) {
            // Sets the page body text to white so an error page stays readable on the dark web
            // view background.
            JsInjector.injectScripts(webView, Collections.singletonList("document.body.style.color = \"white\""), OptionalValue.empty(), getLogger());
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            String processedUrl = toDisplayUrl(url);
            getLogger().debug(".onPageFinished URL: " + processedUrl
                    + (httpErrorCode != null ? " with HTTP error: " + httpErrorCode : ""));
            super.onPageFinished(webView, url);

            // Nothing more is done while the subscription disallows processing, or when no
            // provider or subscription exists. The ready flag then stays as it was.
            if (!isProcessingAllowed()) {
                return;
            }

            if (httpErrorCode == null) {
                if (contextProvider != null) {
                    WebDrivenSubscription subsc = contextProvider.getSubscription();
                    if (subsc != null) {
                        // An iServer page whose server is not ready makes the provider refresh.
                        // The subscription is then told which URL loaded, in decoded form.
                        if (contextProvider.getWebAppType().iServerInteraction() && !subsc.isServerReady()) {
                            contextProvider.refresh();
                        }
                        subsc.onPageLoaded(MiscUtils.decodeUrl(url, getLogger()));
                    }
                }
            } else {
                if (webView != null && ThemeUtils.isDarkTheme(webView.getContext())) {
                    // force set text color to white because the webview's background is dark
                    BaseTwsPlatform.postDelayed(() -> setWhiteBodyColor(webView), 100L);
                }
            }
            // Passes the main-frame error code, which is null on success. onWebappReady uses that
            // null to decide whether to prepare injections.
            onWebappReady(httpErrorCode);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            String processedUrl = toDisplayUrl(url);
            getLogger().debug(".onPageStarted URL: " + processedUrl
                    + (httpErrorCode != null ? " with HTTP error: " + httpErrorCode : ""));
            // The ready flag and injection state are cleared only while processing is allowed. The
            // resetPageState hook runs for every start.
            if (isProcessingAllowed()) {
                resetLoading();
            }
            resetPageState();
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Returns true if the URI host equals the given host exactly.
         *
         * @param host is site host, like play.google.com
         */
        private boolean hostMatches(Uri url, String host) {
            return host.equals(url.getHost());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {

            // null means the client gives no decision, so the superclass result is used. true
            // stops the web view from loading the URL and false lets it load.
            Boolean overridden = handleUrlOverride(webView, request.getUrl());
            return overridden == null ? super.shouldOverrideUrlLoading(webView, request) : overridden;
        }

        @Nullable
        private Boolean handleUrlOverride(final WebView webView, Uri url) {

            if (contextProvider == null) {
                return false;
            }

            Activity activity = contextProvider.getActivity();
            if (activity != null) {

                String urlString = url.toString();

                if (UrlSchemeChecks.isSsoUrl(url.getScheme())) {
                    if (StringUtils.isNotEmpty(BaseClient.getInstance().getSessionId()) && Control.getInstance().isConnected()) {
                        return SsoAuthenticator.openSsoLink(activity, urlString);
                    }
                    urlString = "https://login.example/sso/Login?" + urlString.substring("sso://".length());
                    return BaseClient.getInstance().launchBrowserUrl(urlString, true);
                }

                // openMobileTool returning null is taken to mean the tool link was handled, so the
                // web view does not load it.
                if (SystemLinkUtils.openMobileTool(activity, url, getMobileToolCallback()) == null) {
                    return true;
                }

                String scheme = url.getScheme();
                if (UrlSchemeChecks.isBlobUrl(scheme)) { // blobs are handled in DownloadFileListener
                    return false;
                }

                if (UrlSchemeChecks.isHttpUrl(scheme) || UrlSchemeChecks.isHttpsUrl(scheme)) {
                    // Hosts not on the allowlist stay in the web view, with theme cookies set
                    // first, and false lets the load proceed.
                    if (!getAllowedHosts().stream().anyMatch(x -> hostMatches(url, x))) {
                        WebHtmlUtil.setThemeCookies(urlString, webView.getContext());
                        return false;
                    }
                    // allowed hosts are opened externally
                    try {
                        boolean started = BaseUIUtil.openUrlExternallyIfPossible(activity, url, getLogger());
                        if (started) {
                            // After an allowlisted URL opens externally, a Defaults activity is
                            // told its view is ready and any other activity is finished. A failure
                            // to open is logged, and the URL then goes through the remaining
                            // checks.
                            if (activity instanceof Defaults) {
                                ((Defaults) activity).onViewReady();
                            } else {
                                activity.finish();
                            }
                        }
                        return started;
                    } catch (Throwable e) {
                        getLogger().errorWithCause(String.format("failed to open \"%s\" externally", url), e);
                    }
                }

                // URLs that are the app's own web app pages are never sent outside and stay in the
                // web view.
                if (SharedPersistentStorage.getInstance().isWebAppUri(url)) {
                    getLogger().error(String.format("Gen2BaseWebAppProcessor '%s' can't be opened externally", url));
                    return false;
                }

                if (getLogger().isVerbose()) {
                    String requestString = contextProvider.getConfig().toDisplayUrl(urlString);
                    getLogger().debug(".WebViewClient.overrideUrlLoading: request " + requestString + " overridden");
                }

                try {
                    // Any other scheme, such as tel or mailto, is offered to an external app. If
                    // opening throws, the error is logged and null defers to the superclass.
                    return BaseUIUtil.openUrlExternallyIfPossible(activity, url, getLogger());
                } catch (Throwable e) {
                    getLogger().errorWithCause(String.format("failed to open \"%s\" externally", url), e);
                }

            } else {
                getLogger().error(".WebViewClient.shouldOverrideUrlLoading: can't get activity to start dialer");
            }
            return null;
        }

        private boolean isProcessingAllowed() {
            final Gen2BaseWebAppProcessor processor = Gen2BaseWebAppProcessor.this;
            // Returns false without a provider or subscription, and otherwise reports what the
            // subscription decides.
            if (processor.contextProvider == null) {
                processor.getLogger().warn(".processingAllowed Context provider missed");
                return false;
            }
            WebDrivenSubscription subscription = processor.contextProvider.getSubscription();
            if (subscription == null) {
                processor.getLogger().warn(".processingAllowed Context subscription missed");
                return false;
            }
            return subscription.isProcessingAllowed();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Subresource failures are ignored. Only a main-frame failure marks the page as
            // failed.
            if (request.isForMainFrame()) {
                httpErrorCode = error.getErrorCode();
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (request.isForMainFrame()) {
                // Stores the HTTP status, such as 404, of a failed main-frame response for
                // onPageFinished and getError.
                httpErrorCode = errorResponse.getStatusCode();
            }
        }
    }

    /**
     * Base for objects exposed to the page. The lifecycle hooks default to doing nothing, and the
     * processor calls them from destroy, suspendBridges and resumeBridges.
     */
    public abstract static class WebviewJsBridge {
        public void onDestroy() {}

        public void onSuspend() {}

        public void onResume() {}
    }

    protected class BlobSupportBridge extends WebviewJsBridge {
        @JavascriptInterface
        public void saveBlobData(String blobURL, String filePath) {
            WebDrivenView localContextProvider = contextProvider;
            if (localContextProvider == null) {
                return;
            }
            int start = blobURL.indexOf(":");
            int end = blobURL.indexOf(";");
            String mimeType = blobURL.substring(start + 1, end);
            // When the data URL has no MIME type, it is guessed from the file name. Failing that,
            // the provider's default MIME type is used.
            if (StringUtils.isNullOrEmpty(mimeType)) {
                mimeType = BaseUIUtil.getMimeTypeFromUrl(filePath);
            }
            if (StringUtils.isNullOrEmpty(mimeType)) {
                mimeType = localContextProvider.getDefaultMimeType();
            }

            start = blobURL.indexOf(",") + 1;
            byte[] fileData = Base64Util.base64ToByte(blobURL.substring(start).getBytes());

            File downloadsDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            File file = new File(downloadsDir + "/" + filePath);
            // Blocks file names that resolve outside Downloads. For example, "../x" resolves to
            // the parent of the Downloads folder and is refused.
            if (!isInsideFolder(downloadsDir, file)) {
                getLogger().error("BlobSupportWebappBridge.saveBlobData can't save file " + file);
                return;
            }
            // Opening the stream with false overwrites any existing file with the same name.
            try (FileOutputStream fos = new FileOutputStream(file, false)) {
                fos.write(fileData);
                fos.flush();

                Activity activity = localContextProvider.getActivity();
                // The saved file is shared through the app's FileProvider with read permission and
                // opened in an external viewer for its MIME type. Any failure here or while
                // writing is only logged.
                Uri uri = FileProvider.getUriForFile(activity, "atws.fileprovider", file);
                BaseUIUtil.openUrlExternallyWithFlags(activity, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION, mimeType, getLogger());
            } catch (Exception e) {
                getLogger().error("BlobSupportWebappBridge.saveBlobData can't save file " + file);
            }
        }

        private boolean isInsideFolder(File folder, File file) {
            try {
                String base = folder.getCanonicalPath();
                String target = file.getCanonicalPath();
                // A separator is added to the base path before the prefix check, so a sibling
                // folder such as Downloads2 does not count as inside Downloads.
                return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
            } catch (IOException e) {
                return false;
            }
        }
    }

    protected class WebSocketBridge extends WebviewJsBridge {

        /**
         * Fixed JSON messages sent to the page on suspend and resume, built once per bridge.
         */
        private final String sessionSuspendedJs;
        private final String sessionResumedJs;
        private final PrefixedLogger logger = new PrefixedLogger(getLogger(), "WebSocketWebappBridge");
        /**
         * Targets whose services carry this bridge's state listener, so that onDestroy can remove
         * the listener from each one. Being a set, each target appears once.
         */
        private final Set<String> subscribedServices = ConcurrentHashMap.newKeySet();
        /**
         * Requests sent from the page whose commands are still registered with their services.
         * flushPending removes them.
         */
        private final ConcurrentLinkedQueue<StompRequest.SendRequest> pendingQueue = new ConcurrentLinkedQueue<>();
        /**
         * A single listener instance is kept so that removeStateListener can remove the same
         * object that addStateListener added.
         */
        private final BaseWebSocketService.StateListener stateListener = this::onServiceStateChanged;


        {
            // A checked JSONException from building these fixed messages is turned into an
            // unchecked exception so that field initialisation can complete.
            try {
                sessionSuspendedJs = new JSONObject().put("action", "session_suspended").toString();
                sessionResumedJs = new JSONObject().put("action", "session_resumed").toString();
            } catch (JSONException e) {
                throw new IllegalStateException("JSON exception", e);
            }
        }

        @Override
        public void onDestroy() {
            // Pending commands are removed before the listeners are, so no reply reaches the page
            // after teardown.
            flushPending();
            subscribedServices.forEach(this::unsubscribe);
            subscribedServices.clear();
        }

        @Override
        public void onSuspend() {
            // Drops pending commands before telling the page the session is suspended. Replies to
            // those requests are therefore not delivered.
            flushPending();
            sendToWebApp(sessionSuspendedJs);
        }

        @Override
        public void onResume() {
            sendToWebApp(sessionResumedJs);
        }

        private void flushPending() {
            StompRequest.SendRequest request;
            while ((request = pendingQueue.poll()) != null) {
                // Each request is removed from the service named by its target, using its request
                // id.
                ServiceFactory.getService(request.getTarget()).removeCommand(request.getRequestId());
            }
        }

        private BaseWebSocketService subscribe(String target) {
            // Registers the state listener and remembers the target. send and connect both call
            // this before talking to the service.
            BaseWebSocketService service = ServiceFactory.getService(target);
            service.addStateListener(stateListener);
            subscribedServices.add(target);
            return service;
        }

        private void unsubscribe(final String target) {
            ServiceFactory.getService(target).removeStateListener(stateListener);
        }

        private void onServiceStateChanged(
                BaseWebSocketService wsService,
                BaseWebSocketService.State state,
                WebSocketConnection.ErrorType errorType) {
            final String target = wsService.getServiceName();
            // CONNECTED and DISCONNECTED map directly to page callbacks. An ERROR counts as
            // service-unavailable only for SERVICE_NOT_AVAILABLE and as a disconnect otherwise.
            // Other states are ignored.
            switch (state) {
                case CONNECTED:
                    notifyConnected(target);
                    break;
                case DISCONNECTED:
                    notifyDisconnected(target);
                    break;
                case ERROR:
                    if (errorType == WebSocketConnection.ErrorType.SERVICE_NOT_AVAILABLE) {
                        notifyServiceUnavailable(target);
                    } else {
                        notifyDisconnected(target);
                    }
                    break;
                default:
                    // not interested
                    break;
            }
        }

        private void notifyConnected(String target) {
            String callback = "$ws.connected";
            // Calls every function in the page's $ws.connected array with the target name. Each
            // callback is wrapped in its own try, so one failing callback does not stop the rest.
            // Nothing runs if the array is missing or empty.
            String js = String.format("try{" +
                            " \n    if (Array.isArray(%s) && %s.length > 0) { " +
                            "\n        for (const connectedCb of %s) { " +
                            "\n            try { " +
                            "\n                connectedCb('%s'); " +
                            "\n            } catch(err) { " +
                            "\n                console.log('Problem acking connect for particular callback. Target: %s Error: ' + err); " +
                            "\n            } " +
                            "\n        } " +
                            "\n    } " +
                            "\n} catch(err) { " +
                            "\n    console.log('Problem acking connection. Target: %s Error:' + err); " +
                            "\n}\n",
                    callback, callback, callback, target, target, target);
            runJs(js);
        }

        private void notifyDisconnected(String target) {
            String callback = "$ws.disconnected";
            // Same pattern as notifyConnected, but over the $ws.disconnected array.
            String js = String.format("try{" +
                            " \n    if (Array.isArray(%s) && %s.length > 0) { " +
                            "\n        for (const disconnectedCb of %s) { " +
                            "\n            try { " +
                            "\n                disconnectedCb('%s'); " +
                            "\n            } catch(err) { " +
                            "\n                console.log('Problem acking disconnect for particular callback. Target: %s Error:' + err); " +
                            "\n            } " +
                            "\n        } " +
                            "\n    } " +
                            "\n} catch(err) { " +
                            "\n    console.log('Problem acking disconnection. Target: %s Error:' + err); " +
                            "\n}\n",
                    callback, callback, callback, target, target, target);
            runJs(js);
        }

        private void notifyServiceUnavailable(String target) {
            String callback = "$ws.serviceUnavailable";
            // Same pattern as notifyConnected, but over the $ws.serviceUnavailable array.
            String js = String.format("try{" +
                            " \n    if (Array.isArray(%s) && %s.length > 0) { " +
                            "\n        for (const unavailableCb of %s) { " +
                            "\n            try { " +
                            "\n                unavailableCb('%s'); " +
                            "\n            } catch(err) { " +
                            "\n                console.log('Problem acking serviceUnavailable for particular callback. Target: %s Error:' + err); " +
                            "\n            } " +
                            "\n        } " +
                            "\n    } " +
                            "\n} catch(err) { " +
                            "\n    console.log('Problem acking disconnection. Target: %s Error:' + err); " +
                            "\n}\n",
                    callback, callback, callback, target, target, target);
            runJs(js);
        }

        private void dispatchReceive(String target, String message) {
            // JSONObject.quote turns the message into a double-quoted string literal with escapes.
            // Each $ws.receive callback then gets the request id in single quotes and the message
            // text.
            message = JSONObject.quote(message);
            String callback = "$ws.receive";
            String js = String.format("try{" +
                            " \n    if (Array.isArray(%s) && %s.length > 0) {" +
                            "\n        for (const receiveCb of %s) {" +
                            "\n            try {" +
                            "\n                receiveCb('%s',%s);" +
                            "\n            } catch(err) {" +
                            "\n                console.log('Problem passing data on onReceive for particular callback. Request id: %s Error:' + err);" +
                            "\n            }" +
                            "\n        }" +
                            "\n    }" +
                            "\n} catch(err) {" +
                            "\n    console.log('Problem passing data for request with id: %s." + " Error:' + err); " +
                            "\n}\n",
                    callback, callback, callback, target, message, target, target);
            runJs(js);
        }

        private void runJs(String js) {
            WebDrivenView context = contextProvider;
            if (context != null) {
                WebView webView = context.getWebView();
                if (webView != null) {
                    // The script is posted through BaseTwsPlatform.post instead of being run on
                    // the calling thread, because these calls come from JavascriptInterface or
                    // service callbacks.
                    BaseTwsPlatform.post(() -> evaluateOnView(webView, js));
                }
            }
        }

        private void evaluateOnView(WebView webView, String js) {
            JsInjector.injectScripts(webView, ObjectListHelper.asList(js), OptionalValue.empty(), logger);
        }

        @JavascriptInterface
        public void send(String type, String rawData) {
            // rawData is parsed into a STOMP send request. If parsing fails, the error is logged
            // and nothing is sent.
            StompRequest.SendRequest request = StompRequest.SendRequest.parse(rawData, logger);
            if (request == null) {
                logger.error(".send: request was not parsed successfully");
                return;
            }

            BaseWebSocketService service = subscribe(request.getTarget());

            // The request is queued before it is sent, so a suspend or destroy during the send can
            // still remove its command.
            pendingQueue.add(request);

            BaseWebSocketService.AbstractCommand command = new BaseWebSocketService.AbstractCommand(logger, "WsWebAppCommand") {
                @Override
                public boolean isLoggable(BaseWebSocketService.ResponseMessageType messageType) {
                    // Error and other response types are always logged. Plain MESSAGE responses
                    // are logged only in debug builds.
                    return messageType != BaseWebSocketService.ResponseMessageType.MESSAGE
                            || Control.isDebugEnabled();
                }

                @Override
                public void processError(String reqId, String error, String service1) {
                    // Errors and messages both reach the page through $ws.receive, keyed by
                    // request id. The page tells them apart only by their content.
                    dispatchReceive(reqId, error);
                }

                @Override
                public boolean processMessage(String reqId, String message, String service1, String msgDestination) {
                    dispatchReceive(reqId, message);
                    return false;
                }
            };

            service.sendMessage(request, command);
        }

        @JavascriptInterface
        public int webAppId() {
            // Hands out the next value of the shared counter. The first call in the process
            // returns 0.
            return getRequestCounter().getAndIncrement();
        }

        @JavascriptInterface
        public void connect(String target) {
            getLogger().debug(".connect target: " + target);
            if (StringUtils.isNotEmpty(target)) {
                // subscribe
                BaseWebSocketService service = subscribe(target);
                // A connected service is reported to the page at once, while a disconnected or
                // failed one starts connecting. In any other state nothing is done here, and the
                // state listener reports the outcome later.
                switch (service.getState()) {
                    case CONNECTED:
                        notifyConnected(target);
                        break;
                    case DISCONNECTED:
                    case ERROR:
                        service.startConnecting();
                        break;
                    default:
                        break;
                }
            } else {
                getLogger().error(".WebSocketWebappBridge.connect: target is empty or null");
            }
        }
    }

    protected class AppBridge extends WebviewJsBridge {
        // public methods are exposed to Javascript so don't rename them

        private Map<String, ?> paramsMap;
        private Map<String, Object> optionsMap;
        /**
         * Set while a URL open is in progress, so that repeated taps within the delay are dropped.
         */
        private final AtomicBoolean handlingUrl = new AtomicBoolean();

        public void setHeadersMap(Map<String, ?> paramsMap) {
            this.paramsMap = paramsMap;
        }

        public void setOptionsMap(Map<String, Object> optionsMap) {
            this.optionsMap = optionsMap;
        }

        @JavascriptInterface
        public void nativeHttpRequest(String srcRequest) {
            if (srcRequest == null || contextProvider == null) {
                return;
            }
            WebDrivenSubscription subsc = contextProvider.getSubscription();
            if (subsc != null) {
                // The request is handled by the subscription. Its answer returns to the page
                // through sendNativeHttpResponse.
                subsc.nativeHttpRequest(srcRequest);
            } else {
                logger.error(".Gen2BaseWebappBridge.nativeHttpRequest failed due null subscription");
            }
        }

        private void releaseHandling() {
            handlingUrl.set(false);
        }

        private void openUrlExternally(String url) {
            WebDrivenView localCP = contextProvider;
            if (localCP != null) {
                // The provider handles the URL. The guard is released 350 ms later on the main
                // looper, so taps inside that window are ignored.
                localCP.isUrlSupported(url);
                new Handler(Looper.getMainLooper()).postDelayed(this::releaseHandling, 350L);
            }
        }

        /**
         * Passes the URL to the context provider on the UI thread.
         */
        @JavascriptInterface
        public void handleURLOpen(String options) {
            // getAndSet lets only the first of several rapid calls through. The guard is cleared
            // again in openUrlExternally.
            if (!handlingUrl.getAndSet(true)) { // filter out double rapid clicks
                BaseUIUtil.runOnUiThread(() -> openUrlExternally(options));
            }
        }

        // sends JSON data received from WebApp to native app
        @JavascriptInterface
        public void sendJSON(String rawData) {
            if (Control.isDebugEnabled()) {
                logger.dispatchFlagged(".Gen2BaseWebappBridge.sendJSON rawData: " +
                        (StringUtils.isNotEmpty(rawData) ? maskSensitiveData(rawData) : "empty string"), WebDrivenFragment.EXTENDED_LOGGING);
            }
            // Non-empty messages are first checked for the "ready" action. The raw text, even when
            // empty, then goes to the subscription.
            if (StringUtils.isNotEmpty(rawData)) {
                if (handleWebappMessage(rawData)) {
                    return;
                }
            }
            Gen2BaseWebAppProcessor.this.sendToNativeApp(rawData);
        }

        @JavascriptInterface
        public String getAbFeatures() {
            // Falls back from the A/B feature set to the registry defaults, and then to an empty
            // JSON object when both are missing.
            JSONObject result = FeaturesHelper.instance().getAbFeatures();
            if (result == null) {
                result = FeatureRegistry.toJson();
                getLogger().error(".Gen2BaseWebappBridge.getAbFeatures A/B features retrieve failed. Default set of features will be used");
            }
            if (result == null) {
                getLogger().error(".Gen2BaseWebappBridge.getAbFeatures Default features retrieve failed. Empty set will be sent");
                return "{}";
            }
            return result.toString();
        }

        @JavascriptInterface
        public final String getDesignTokens() {
            WebDrivenView localCP = contextProvider;
            QueuedLogger localLogger = Gen2BaseWebAppProcessor.this.getLogger();
            String result;
            // Both a destroyed processor and a missing activity give an empty JSON object. The
            // colour tokens need an activity to resolve themes.
            if (localCP == null) {
                // null when called for a destroyed processor
                localLogger.debug(".Gen2BaseWebappBridge.getDesignTokens was called on a destroyed context provider.");
                result = "{}";
            } else {
                Activity activity = localCP.getActivity();
                if (activity == null) {
                    localLogger.error(".Gen2BaseWebappBridge.getDesignTokens failed, context is not provided.");
                    result = "{}";
                } else {
                    Map<String, String> designTokens = BaseUIUtil.WebAppsColorToken.collectDesignTokensMapForWebapps(activity);
                    result = JsInjector.mapToJson(designTokens, localLogger).toString();
                    if (localLogger.isDebugEnabled()) {
                        localLogger.debug(".Gen2BaseWebappBridge.getDesignTokens data = " + result);
                    }
                }
            }

            return result;
        }

        protected Map<String, Object> buildMandatoryOptions() {
            RestWebAppSsoParamsMgr.ParamsHolder sso = getSsoParams();
            // Starts from the same parameters as the injected options script, and then adds a
            // header map only when the SSO params are valid.
            Map<String, Object> options = JsInjector.collectInjectionParams(
                    Gen2BaseWebAppProcessor.this,
                    webAppParams,
                    isFullScreenRequired(),
                    sso != null && sso.isValid() ? sso.getUserId() : null
            );
            if (sso != null && sso.isValid()) {
                Map<String, String> headers = new HashMap<>();

                headers.put("X-XYZAB", sso.getAuthToken());
                headers.put("X-USERID", sso.getUserId());
                // The account id is added as a header only when one is set.
                if (StringUtils.isNotEmpty(UrlBuilder.getCurrentAccountId())) {
                    headers.put("X-USERNAME", UrlBuilder.getCurrentAccountId());
                }
                headers.put("X-SERVICE", RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2.ssoAction().getService());
                options.put("header", headers);
            } else {
                getLogger().error(".SSOGen2WebappBridge.mandatoryOptionsMap can't add option userid due ssoParams is invalid");
            }
            return options;
        }

        /**
         * Returns non-mandatory options
         */
        protected Map<String, Object> buildExtraParams() {
            Map<String, Object> options = new HashMap<>();
            // Only white-label builds ask the page for extended logs.
            if (AppPlatformInfo.isWhiteLabelEnabled()) {
                options.put("extLogs", true);
            }
            return options;
        }

        @JavascriptInterface
        public final String requestedOption() {
            // Mandatory options merged with the shared headers, as a JSON string. Sensitive values
            // are masked only in the debug log, not in the returned data.
            String result = JsInjector.mapToJson(buildOptionsMap(), getLogger()).toString();
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(".Gen2BaseWebappBridge.requestedOption data = " + maskSensitiveData(result));
            }
            return result;

        }

        @JavascriptInterface
        public final String requestedParam() {
            // Extra params merged with the constructor's options map, as a JSON string.
            String result = JsInjector.mapToJson(buildParamsMap(), getLogger()).toString();
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(".Gen2BaseWebappBridge.requestedParam data = " + maskSensitiveData(result));
            }
            return result;
        }

        private Map<String, Object> buildParamsMap() {
            Map<String, Object> params = buildExtraParams();

            // The constructor's options are applied after the extra params, so an entry with the
            // same key, such as extLogs, takes the constructor's value.
            if (!StringUtils.isEmpty(optionsMap)) {
                params.putAll(optionsMap);
            }
            return params;
        }

        private Map<String, Object> buildOptionsMap() {
            Map<String, Object> options = buildMandatoryOptions();
            // Shared headers are applied last, so a key such as header in that map replaces the
            // SSO headers built by buildMandatoryOptions.
            if (!StringUtils.isEmpty(paramsMap)) {
                options.putAll(paramsMap);
            }
            return options;
        }
    }
}
