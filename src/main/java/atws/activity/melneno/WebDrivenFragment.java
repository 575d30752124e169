package atws.activity.melneno;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.logging.StringUtils;

import atws.activity.base.BaseFragment;
import atws.activity.base.BaseFragmentLogic;
import atws.activity.base.StateFlags;
import atws.activity.base.ToolbarHelper;
import atws.activity.main.RootContainerActivity;
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.FragmentState;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebAppParams;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

import utils.OptionalValue;

import melneno.WebAppType;
import melneno.WebViewUrl;

/**
 * A screen that shows a web app: it inflates the web view layout (or the "web view unavailable"
 * one), sets the web view up through its processor (Gen2BaseWebAppProcessor, which adds the $app,
 * $blobSupport and $ws bridges) and is the view (WebDrivenView) of its subscription, which gives it
 * the address to load and takes the page's messages.
 */
public abstract class WebDrivenFragment<T extends WebDrivenSubscription> extends BaseFragment<T> implements WebDrivenView, RootContainerActivity.RootContainerFragment, RootContainerActivity.IImpactAppProvider {

    /**
     * The web app loading steps go to the extended log.
     */
    public static final boolean EXTENDED_LOGGING = true;

    /**
     * Where the web app is shown: a screen of its own, or a bottom sheet whose height follows the
     * height that the page reports.
     */
    public enum WebAppContainerType {
        SCREEN,
        BOTTOM_SHEET
    }

    /**
     * A web app screen that its subscription may refresh or close.
     */
    public interface WebDrivenFragmentListener {
        void refresh();

        void closeWebApp();

        /**
         * The subscription got its screen: the page loads again.
         */
        default void onSubscriptionBound() {
            refresh();
        }
    }

    public Gen2BaseWebAppProcessor m_processor;
    public WebView m_webView;
    public View m_spinnerView;
    public TextView m_errorView;
    public ProgressBar m_progressBar;
    public View m_contentView;
    public WebAppParams m_webAppParams;
    /**
     * Set when the page reported that it is ready (without an HTTP error).
     */
    public volatile boolean m_pageReady;
    public final List<Runnable> m_readyActions = new CopyOnWriteArrayList<>();

    public WebAppType getWebAppType() {
        return webAppType();
    }

    /**
     * How the page talks to the app; a plain REST web app unless the screen says otherwise.
     */
    public WebAppType webAppType() {
        return WebAppType.RestApi;
    }

    @Override
    public String getSubscriptionName() {
        return getClass().getSimpleName();
    }

    @Override
    public Fragment getFragment4() {
        return this;
    }

    // ------------------------------------------------------------------------------------------
    // creation

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) throws JSONException {
        onCreateGuarded(savedInstanceState);
    }

    /**
     * Reads the web app params and creates (or finds) the subscription.
     */
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        onFragmentCreate(savedInstanceState);
    }

    /** The same creation step, under the names the web-app fragments override. */
    public void onFragmentCreate(Bundle savedInstanceState) throws JSONException {
        onCreateFragment(savedInstanceState);
    }

    public void onCreateFragment(Bundle savedInstanceState) throws JSONException {
        prepareInitData();
        if (shouldRetainWebView()) {
            setRetainInstance(true);
        }
        if (isSubscriptionRequired()) {
            getOrCreateSubscription();
        }
    }

    /** Whether the screen makes its subscription when it is created; a web app screen does. */
    public boolean isSubscriptionRequired() {
        return true;
    }

    @Override
    public BaseFragmentLogic createSharedLogic() {
        return createLifecycleHelper();
    }

    /**
     * The logic that follows the fragment's lifecycle: the fragment helper unless a screen gives
     * its own.
     */
    public BaseFragmentLogic createLifecycleHelper() {
        return createFragmentDelegate();
    }

    /** The same logic, under the names the web-app fragments override. */
    public BaseFragmentLogic createFragmentDelegate() {
        return createCallbacks();
    }

    public BaseFragmentLogic createCallbacks() {
        return createCallback();
    }

    public BaseFragmentLogic createCallback() {
        return createFragmentHelper();
    }

    public BaseFragmentLogic createFragmentHelper() {
        return new BaseFragmentLogic(this, getFragmentState());
    }

    public FragmentState getFragmentState() {
        return lifecycleHelper;
    }

    public FragmentState getViewHost() {
        return getFragmentState();
    }

    public FragmentState fragmentState() {
        return getFragmentState();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = onCreateContentView(inflater, container, savedInstanceState);
        onContentViewCreated(view, savedInstanceState);
        return view;
    }

    /** The content view was made; screens look up the views of their layout here. */
    public void onContentViewCreated(View view, Bundle savedInstanceState) {
    }

    /**
     * Makes the content view; subclasses may adjust the view that this gives.
     */
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateViewGuarded(inflater, container, savedInstanceState);
    }

    /**
     * Whether the page signs on through SSO: by default what its web app type says.
     */
    public boolean isSsoSupported() {
        return isSsoEnabled();
    }

    public boolean isSsoEnabled() {
        WebAppType type = getWebAppType();
        return type != null && type.needSSOToken();
    }

    /**
     * Inflates the layout; when the web view can't be made the fallback layout is shown and there
     * is no web view.
     */
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Pair<Boolean, View> inflated = WebHtmlUtil.inflateWebViewOrFallback(inflater, getLayoutId(), parent, false, true, true);
        View root = inflated.second;
        m_contentView = root;
        if (Boolean.TRUE.equals(inflated.first) && isWebAppEnabled()) {
            m_webView = root.findViewById(R.id.tws_web_view);
            m_spinnerView = root.findViewById(R.id.loading_sign);
            m_errorView = root.findViewById(R.id.loading_text);
            m_progressBar = root.findViewById(R.id.loading_progress);
            if (m_processor != null) {
                m_processor.destroy();
            }
            m_processor = createWebAppProcessor();
            if (m_webView != null) {
                m_processor.setupWebView(m_webView);
                if (shouldSkipCache()) {
                    m_webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
                }
                m_webView.setNestedScrollingEnabled(isScrollable());
                setScrollListener(m_webView);
            }
        } else {
            m_webView = null;
            getLog().warning(".onCreateViewGuarded the web view is not available");
        }
        return root;
    }

    /** Whether the screen's web app is switched on; when off no web view is set up. */
    public boolean isWebAppEnabled() {
        T subscription = getSubscription();
        return subscription == null || subscription.isWebAppEnabled();
    }

    /** Whether the toolbar keeps its default navigation icon instead of the one the page asks for. */
    public boolean usesDefaultToolbar() {
        return false;
    }

    /** Whether the page is loaded from the network only, never from the web view's cache. */
    public boolean shouldSkipCache() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        onStartFragment();
    }

    /** The screen started; subclasses bring what they show up to date. */
    public void onStartFragment() {
    }

    @Override
    public int getLayoutId() {
        return getLayoutResId();
    }

    public int getLayoutResId() {
        return contentLayoutId();
    }

    /** The layout of the page's view, under the name the web-app fragments override. */
    public int contentLayoutId() {
        return webLayoutId();
    }

    public int webLayoutId() {
        return getLayoutResource();
    }

    public int getLayoutResource() {
        return layoutResId();
    }

    public int layoutResId() {
        return webViewLayoutId();
    }

    public int webViewLayoutId() {
        return getWebViewLayoutId();
    }

    public int getWebViewLayoutId() {
        return getWebAppLayoutResId();
    }

    public int getWebAppLayoutResId() {
        return R.layout.web_driven_layout;
    }

    /** The bridge of the page: its processor. */
    public Gen2BaseWebAppProcessor getWebAppBridge() {
        return m_processor;
    }

    public Gen2BaseWebAppProcessor getProcessor() {
        return m_processor;
    }

    public Gen2BaseWebAppProcessor createWebAppProcessor() {
        return createWebAppParams();
    }

    /** The same processor, under the names the web-app fragments override. */
    public Gen2BaseWebAppProcessor createWebAppParams() {
        return createProcessor2();
    }

    public Gen2BaseWebAppProcessor createProcessor2() {
        return createWebDrivenWebAppProcessor();
    }

    public Gen2BaseWebAppProcessor createWebDrivenWebAppProcessor() {
        return createWebAppConfig();
    }

    public Gen2BaseWebAppProcessor createWebAppConfig() {
        return createProcessor();
    }

    public Gen2BaseWebAppProcessor createProcessor() {
        return Gen2BaseWebAppProcessor.newInstance(this);
    }

    @Override
    public boolean onDialogAction(int dialogId, Dialog dialog, Bundle args) {
        return handleDialogAction(dialogId, dialog, args);
    }

    /**
     * A button of a dialog of the screen was pressed; true when it was handled.
     */
    public boolean handleDialogAction(int dialogId, Dialog dialog, Bundle args) {
        return super.onDialogAction(dialogId, dialog, args);
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        T subscription = getOrCreateSubscription();
        if (subscription != null) {
            subscription.attachFragmentHost(this);
        }
        onViewCreatedGuarded(view, savedInstanceState);
    }

    /** Lets the screen follow the scrolling of its new web view; nothing by default. */
    public void setScrollListener(WebView webView) {
        setupWebView(webView);
    }

    /** The screen's own set-up of its new web view; nothing by default. */
    public void setupWebView(WebView webView) {
    }

    /** Whether the screen shows the trade launchpad button over the page. */
    public boolean isFabEnabled() {
        return false;
    }

    /**
     * The view is there: it shows the loading state until the page is ready.
     */
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        if (m_webView != null && !m_pageReady) {
            WebDrivenSubscription.updateLoadingState(true, this);
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (m_processor != null) {
            m_processor.resumeBridges();
        }
        if (shouldReloadOnResume() && m_pageReady) {
            refresh();
        }
    }

    public void onPauseGuarded() {
        if (m_processor != null) {
            m_processor.suspendBridges();
        }
    }

    @Override
    public void onReleaseResources() {
        if (m_processor != null) {
            m_processor.destroy();
            m_processor = null;
        }
        m_readyActions.clear();
    }

    @Override
    public void clearRootView() {
        super.clearRootView();
        if (!shouldRetainWebView()) {
            m_webView = null;
            m_contentView = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onActivityResultGuarded(requestCode, resultCode, data);
    }

    /**
     * A screen opened from the page asked for the page to load again.
     */
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        if (requestCode == ActivityRequestCodes.WEBAPP_RELOAD_REQUEST && resultCode == Activity.RESULT_OK) {
            refresh();
        }
    }

    public boolean shouldRetainWebView() {
        return isWebAppPersistent();
    }

    /** The page, with its web view, is kept across configuration changes. */
    public boolean isWebAppPersistent() {
        return isRetainOnStop();
    }

    /** Whether the page and its web view are kept while the screen is stopped. */
    public boolean isRetainOnStop() {
        return isBackgroundAllowed();
    }

    /** Whether the page may stay alive in the background. */
    public boolean isBackgroundAllowed() {
        return isRestorable();
    }

    /** The page can take a refresh request: it has loaded. */
    public boolean canRefresh() {
        return isPageLoaded();
    }

    /**
     * Whether the fragment, with its page, is kept across configuration changes.
     */
    public boolean isRestorable() {
        return false;
    }

    public boolean shouldReloadOnResume() {
        return live();
    }

    /**
     * Whether the page shows live content that is loaded again whenever the screen resumes.
     */
    public boolean live() {
        return false;
    }

    public WebAppContainerType getWebAppContainerType() {
        return getContainerType();
    }

    public WebAppContainerType getContainerType() {
        return WebAppContainerType.SCREEN;
    }

    // ------------------------------------------------------------------------------------------
    // params and subscription

    /**
     * The web app params of the fragment arguments, else of the activity intent.
     */
    public void prepareInitData() {
        if (m_webAppParams == null) {
            WebAppParams params = WebHtmlUtil.getWebAppUrlData(getArguments());
            if (params == null) {
                Activity activity = getActivity();
                Intent intent = activity != null ? activity.getIntent() : null;
                params = intent != null ? WebHtmlUtil.getWebAppUrlData(intent.getExtras()) : null;
            }
            m_webAppParams = params;
        }
    }

    public WebAppParams getWebAppParams() {
        return m_webAppParams;
    }

    /**
     * By default the params go to the general factory of the subscription.
     */
    public WebDrivenSubscription createSubscription(BaseSubscription.SubscriptionKey key, WebAppParams webAppParams) {
        return (WebDrivenSubscription) createSubscription(key, (Object) webAppParams);
    }

    // ------------------------------------------------------------------------------------------
    // WebDrivenView

    @Override
    public Gen2BaseWebAppProcessor getConfig() {
        return m_processor;
    }

    @Override
    public WebView getWebView() {
        return m_webView;
    }

    public WebView webView() {
        return getWebView();
    }

    /**
     * The web view for a load that must start afresh: a new one when the layout allows it.
     */
    @Override
    public WebView getPrimaryWebView() {
        WebView fresh = WebHtmlUtil.recreateWebView(m_contentView);
        if (fresh != null) {
            m_webView = fresh;
            if (m_processor != null) {
                m_processor.setupWebView(fresh);
            }
        }
        return m_webView;
    }

    @Override
    public View getSpinnerView() {
        return m_spinnerView;
    }

    @Override
    public TextView getErrorView() {
        return m_errorView;
    }

    @Override
    public ProgressBar getProgressBar() {
        return m_progressBar;
    }

    @Override
    public View getContentView() {
        return m_contentView;
    }

    @Override
    public WebAppParams getWebAppSettings() {
        return getWebAppParams();
    }

    /**
     * The load result of the page: a null code means the page is ready, and what waited for it
     * runs now.
     */
    @Override
    public void showError(String msg, Integer redirectResult) {
        if (redirectResult == null) {
            onWebAppReady();
        } else {
            getLog().warning(".showError " + redirectResult + " loading " + msg);
            WebDrivenSubscription.updateLoadingState(false, this);
            if (m_errorView != null) {
                m_errorView.setText(StringUtils.notNull(msg));
                BaseUIUtil.setVisibleOrGone(m_errorView, true);
            }
        }
    }

    /**
     * The page is ready: the loading state goes and what waited for the page runs.
     */
    public void onWebAppReady() {
        m_pageReady = true;
        WebDrivenSubscription.updateLoadingState(false, this);
        for (Runnable action : m_readyActions) {
            m_readyActions.remove(action);
            action.run();
        }
    }

    /**
     * Runs the action once the page is ready (at once when it is).
     */
    public void runWhenReady(Runnable action) {
        if (m_pageReady) {
            action.run();
        } else {
            m_readyActions.add(action);
        }
    }

    /**
     * Gives the answer of a native HTTP request to the page.
     */
    @Override
    public void loadUrl(String response) {
        Gen2BaseWebAppProcessor processor = m_processor;
        if (processor != null) {
            processor.sendNativeHttpResponse(response);
        }
    }

    @Override
    public boolean sendJsonMessage(String jsonMsg) {
        Gen2BaseWebAppProcessor processor = m_processor;
        return processor != null && processor.sendToWebApp(jsonMsg);
    }

    public boolean sendToWebApp(String jsonMsg) {
        return sendJsonMessage(jsonMsg);
    }

    /**
     * Loads the page again.
     */
    @Override
    public void refresh() {
        WebView webView = m_webView;
        if (webView != null && m_processor != null) {
            m_pageReady = false;
            m_processor.resetLoading();
            WebDrivenSubscription.updateLoadingState(true, this);
            webView.reload();
        }
    }

    @Override
    public boolean isPageLoaded() {
        return m_pageReady;
    }

    public boolean isWebAppLoaded() {
        return isPageLoaded();
    }

    /** The page's session in the web view is up: the page has loaded. */
    public boolean isBrowserSessionActive() {
        return isPageLoaded();
    }

    @Override
    public boolean isWebAppReady() {
        T subscription = getSubscription();
        return subscription != null && subscription.isWebAppReady();
    }

    /**
     * A link the page asked to open.
     */
    @Override
    public boolean isUrlSupported(String url) {
        T subscription = getSubscription();
        return subscription != null && subscription.processUrl(this, url);
    }

    /**
     * Loads the address the subscription gave.
     */
    @Override
    public void handleCommand(WebViewUrl dispatchCmd) {
        Gen2BaseWebAppProcessor processor = m_processor;
        if (processor == null || m_webView == null) {
            getLog().warning(".handleCommand no web view to load " + dispatchCmd);
            return;
        }
        m_pageReady = false;
        WebDrivenSubscription.updateLoadingState(true, this);
        addUrlParams(dispatchCmd);
        processor.loadWebViewData(dispatchCmd);
        onWebLoadStarted();
    }

    /**
     * Adds the screen's own parameters to the address about to load; none by default.
     */
    public void addUrlParams(WebViewUrl webUrl) {
    }

    /**
     * The page started loading.
     */
    public void onWebLoadStarted() {
        getLog().log(".onWebLoadStarted", true);
    }

    @Override
    public boolean isAutoLoginEnabled() {
        return getWebAppContainerType() == WebAppContainerType.BOTTOM_SHEET;
    }

    @Override
    public void setLoading(boolean value) {
        BaseUIUtil.setVisibleOrGone(m_spinnerView, value);
    }

    // ------------------------------------------------------------------------------------------
    // navigation

    /**
     * What back does: NATIVE_BACK leaves the screen, HISTORY_BACK first goes back in the page's
     * history, SEND_ACTION_TO_WEB_APP tells the page, FULL_EXPANDABLE tells the page and keeps the
     * screen.
     */
    public StateFlags getBackAction() {
        return getWebAppAction();
    }

    public StateFlags getWebAppAction() {
        return getBackStateFlags();
    }

    public StateFlags getBackStateFlags() {
        return getBackNavigationType();
    }

    public StateFlags getBackNavigationType() {
        return StateFlags.HISTORY_BACK;
    }

    /**
     * Whether back is first offered to the page, which may answer it by itself.
     */
    public boolean isBackHandledByWebApp() {
        return true;
    }

    /**
     * A plain REST web app, as opposed to a page that talks to the server through web-driven
     * commands.
     */
    public boolean isRestApiWebApp() {
        WebAppType type = getWebAppType();
        return type != null && !type.iServerInteraction();
    }

    /**
     * @return true when back was used up here (the screen stays)
     */
    public boolean handleBackPress() {
        if (onBackPressed6()) {
            return true;
        }
        if (!canGoBack()) {
            return true;
        }
        StateFlags closeAction = resolveCloseAction();
        if (closeAction != StateFlags.FULL) {
            // COMPACT: the page let the screen close; HIDDEN: the page's answer is still awaited
            return closeAction == StateFlags.HIDDEN;
        }
        T subscription = getSubscription();
        BackPressMessage backMessage = subscription != null && isBackHandledByWebApp() ? subscription.sendBackPressToWebApp() : null;
        if (backMessage != null) {
            // The page got what back means to it and answers by itself.
            return true;
        }
        StateFlags backAction = getBackAction();
        if (backAction == StateFlags.FULL_EXPANDABLE) {
            // a screen that may not be closed (its page waits for an answer): back goes to the page
            if (subscription != null) {
                subscription.sendWebAppAction("back");
            }
            return true;
        }
        if (backAction == StateFlags.SEND_ACTION_TO_WEB_APP) {
            return subscription != null && subscription.sendWebAppAction("back");
        }
        if (backAction == StateFlags.HISTORY_BACK && m_webView != null && supportsBackNavigation()) {
            return handleBackNavigation(m_webView);
        }
        return false;
    }

    /**
     * Acts as if the user pressed back: the page is asked what back means to it.
     */
    public void emulateBackPress() {
        handleBackPress();
    }

    /**
     * Whether back may act at all; false keeps the page as it is.
     */
    public boolean canGoBack() {
        return true;
    }

    /** Whether the page's web view has history to go back in. */
    public boolean hasBackHistory() {
        return m_webView != null && m_webView.canGoBack();
    }

    /**
     * One step back in the page's history.
     */
    public boolean handleBackNavigation(WebView webView) {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Closes the web app: the sheet it is shown in, else its screen.
     */
    public void closeWebApp() {
        onWebAppClosed();
    }

    /** The same closing, under the names the web-app fragments override. */
    public void onWebAppClosed() {
        closeParentSheet();
    }

    public void closeParentSheet() {
        Fragment parent = getParentFragment();
        if (parent instanceof DialogFragment) {
            ((DialogFragment) parent).dismiss();
            return;
        }
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * @return null when handled here, false for the default menu, true to leave the screen
     */
    public Boolean onNavMenuClick(View view) {
        return Boolean.FALSE;
    }

    /**
     * A new intent for the screen, given to onNewIntent.
     */
    public void handleNewIntent(Intent intent) {
        onNewIntent(intent);
    }

    /**
     * The activity got a new intent: new web app params in it load the page again.
     */
    public void onNewIntent(Intent intent) {
        WebAppParams params = intent != null ? WebHtmlUtil.getWebAppUrlData(intent.getExtras()) : null;
        if (params != null) {
            m_webAppParams = params;
            T subscription = getSubscription();
            if (subscription != null) {
                subscription.resubscribe(true);
            }
        }
    }

    /**
     * The container selected another account: the page loads again for it.
     */
    public void accountSelected(account.Account account) {
        refreshAccountChooserView();
        T subscription = getSubscription();
        if (subscription != null) {
            subscription.resubscribe(true);
        }
    }

    public OptionalValue getDefaultConfig() {
        return getWebViewSettings();
    }

    /** The screen's default config, under the name the web-app fragments override. */
    public OptionalValue getWebViewSettings() {
        return getWebAppHelper();
    }

    @Override
    public atws.shared.ui.TwsToolbar.NavDefaultDrawable getNavDrawable(atws.shared.ui.TwsToolbar toolbar) {
        return getNavigationIcon(toolbar);
    }

    /**
     * The navigation icon of the toolbar: the one the page asked for; null keeps the current one.
     */
    public atws.shared.ui.TwsToolbar.NavDefaultDrawable getNavigationIcon(atws.shared.ui.TwsToolbar toolbar) {
        T subscription = getSubscription();
        return subscription != null ? subscription.getNavigationIcon() : null;
    }

    /**
     * What back does on the screen: FULL goes to the page (its back message or history), COMPACT
     * closes the screen, HIDDEN keeps it as it is.
     */
    public StateFlags resolveCloseAction() {
        return StateFlags.FULL;
    }

    /**
     * The close action as the screen's default config: while the page has its own history, back
     * goes to the page (FULL); otherwise the screen offers to exit (COMPACT).
     */
    public OptionalValue getWebAppHelper() {
        StateFlags closeAction = resolveCloseAction();
        return OptionalValue.ofNullable(closeAction == StateFlags.FULL && !hasBackHistory() ? StateFlags.COMPACT : closeAction);
    }

    /**
     * The configure menu of the page opened or closed: the toolbar shows it.
     */
    public void onConfigureMenuStateChanged(ConfigureMenuController controller) {
        updateForSubscription(controller);
    }

    /**
     * The toolbar follows the configure menu of the page: its title, and CLOSE while it is open.
     */
    public void updateForSubscription(ConfigureMenuController controller) {
        ToolbarHelper toolbar = getParentListener();
        if (toolbar != null) {
            if (!StringUtils.isEmpty(getTitle())) { // a page without a title (one tab of a screen) leaves the screen's title
                toolbar.setHeader(getTitle(), getTitleLayoutId());
            }
            toolbar.setNavDrawable(controller.isOpen() ? atws.shared.ui.TwsToolbar.NavDefaultDrawable.CLOSE : atws.shared.ui.TwsToolbar.defaultNavDrawable());
        }
    }

    /**
     * The drawer is offered on the root page of the web app; inner pages go back instead.
     */
    public boolean isDrawerAllowed() {
        return isHomeRoot() || isRootPage();
    }

    /**
     * Another screen may be opened from the root page of the web app only.
     */
    public boolean canNavigateAwayFromFragment() {
        return isRootPage();
    }

    /**
     * The screen's layout changed; when the height changed (the keyboard came or went) the page
     * view is laid out again.
     */
    public void onLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (m_webView != null && (bottom - top) != (oldBottom - oldTop)) {
            m_webView.requestLayout();
        }
    }

    /**
     * The page has moved on from its root page, so leaving now drops where the user got to.
     */
    public boolean hasPendingWork() {
        return !isRootPage();
    }

    /**
     * The root page of the web app: there is no page to go back to.
     */
    public boolean isRootScreen() {
        return isRootPage();
    }

    public boolean isRootPage() {
        return m_webView == null || !m_webView.canGoBack();
    }

    /**
     * Shows the page's native header: its left icon and the title.
     */
    public void refreshToolbar() {
        ToolbarHelper toolbar = getParentListener();
        T subscription = getSubscription();
        if (toolbar != null && subscription != null) {
            atws.shared.ui.TwsToolbar.NavDefaultDrawable icon = usesDefaultToolbar() ? null : subscription.getNavigationIcon();
            toolbar.setNavDrawable(icon != null ? icon : atws.shared.ui.TwsToolbar.defaultNavDrawable());
            toolbar.setHeader(getTitle(), getTitleLayoutId());
        }
    }

    /**
     * The title of the web app params.
     */
    public String getTitle() {
        WebAppParams params = getWebAppParams();
        String title = params != null ? params.getTitle() : null;
        return StringUtils.notNull(title);
    }

    /** The layout of the title in the screen's toolbar: its text. */
    public int getTitleLayoutRes() {
        return R.layout.root_screen_title;
    }

    /** The layout of the toolbar title. */
    public int getTitleLayoutId() {
        return getTitleLayoutRes();
    }

    // ------------------------------------------------------------------------------------------
    // what the web-app screens say about themselves

    /**
     * Back handled by the screen itself before anything else; true when it was used up.
     */
    public boolean onBackPressed6() {
        return false;
    }

    /**
     * Whether back steps back in the page's history.
     */
    public boolean supportsBackNavigation() {
        return true;
    }

    /**
     * Whether the page itself can show full screen (a video); the view then reports full screen.
     */
    public boolean hasDirectFullScreen() {
        return false;
    }

    @Override
    public boolean isFullScreen() {
        return hasDirectFullScreen();
    }

    @Override
    public void onAttachGuarded(Context context) {
        super.onAttachGuarded(context);
        onContextAttached(context);
    }

    /**
     * The search of the toolbar: a screen with its own search opens it and answers true.
     */
    public boolean startInlineSearch(Activity activity) {
        return false;
    }

    @Override
    public boolean isNavigationOverridden(Activity activity) {
        return startInlineSearch(activity);
    }

    /**
     * The screen handed the user to another screen (a help link) and stops waiting for its page;
     * nothing more by default.
     */
    public void onSuppressTimeOver() {
    }

    /**
     * The screen got its context; nothing more by default.
     */
    public void onContextAttached(Context context) {
    }

    /**
     * How the screen shows (FULL, or COMPACT when it is shown smaller, in a sheet or section).
     */
    public StateFlags getStateFlags() {
        return stateFlags();
    }

    public StateFlags stateFlags() {
        return getContentType();
    }

    public StateFlags getContentType() {
        return StateFlags.FULL;
    }

    @Override
    public StateFlags getViewMode() {
        return getStateFlags();
    }

    /**
     * Whether the screen is offered when no setting says otherwise.
     */
    public boolean isEnabledByDefault() {
        return false;
    }

    /**
     * Whether the screen shows the page's web view (not a native view instead).
     */
    public boolean isShowingWebView() {
        return m_webView != null;
    }

    /**
     * Whether the screen belongs to the impact app.
     */
    public boolean isImpactApp() {
        return control.AppType.impact();
    }

    /** Whether the screen shows its title bar. */
    public boolean shouldShowTitleBar() {
        return hasTitleBar();
    }

    public boolean hasTitleBar() {
        return true;
    }

    /** Whether the web view scrolls its page itself; false when the page takes its full height. */
    public boolean isScrollable() {
        return isNestedScrollEnabled();
    }

    public boolean isNestedScrollEnabled() {
        return !usesScrollingLayout();
    }

    /** Whether the web view sits in a scrolling layout, which shows the page at its full height. */
    public boolean usesScrollingLayout() {
        return false;
    }

    /**
     * The page is loading: its spinner shows.
     */
    public boolean isBusy() {
        View spinner = m_spinnerView;
        return spinner != null && spinner.getVisibility() == View.VISIBLE;
    }

    /** The name the screen is tracked under: its subscription name. */
    public String getTrackingName() {
        return getSubscriptionName();
    }

    /** Whether the toolbar of the screen is shown. */
    public boolean isToolbarEnabled() {
        return shouldShowTitleBar();
    }

    /** Whether the header shows a back arrow: the page has one to go back to. */
    public boolean isBackVisible() {
        return !isRootPage();
    }

    /**
     * Sends an action message (JSON) to the page.
     */
    public boolean sendAction(String jsonMessage) {
        return sendToWebApp(jsonMessage);
    }

    /** Whether the page can be refreshed by a swipe. */
    public boolean isSwipeEnabled() {
        return isPullToRefreshEnabled();
    }

    public boolean isSwipeRefreshAllowed() {
        return isSwipeEnabled();
    }

    public boolean isPullToRefreshEnabled() {
        return supportsRefresh();
    }

    /** Whether the page can be refreshed by the user; off by default. */
    public boolean supportsRefresh() {
        return false;
    }

    /** Whether the toolbar shows the navigation icon. */
    public boolean isNavIconEnabled() {
        return isNavigationEnabled();
    }

    public T getCurrentSubscription() {
        return getSubscription();
    }

    public T getSubscription4() {
        return getSubscription();
    }

    /** The config menu has something to offer: it has items. */
    public boolean isMenuAvailable() {
        return utils.CommonUtils.isNonEmptyList(getMenuItems());
    }

    /** The host activity, when it is one of the app's screens. */
    @Override
    public atws.activity.base.BaseActivity getHostActivity() {
        Activity activity = super.getHostActivity();
        return activity instanceof atws.activity.base.BaseActivity ? (atws.activity.base.BaseActivity) activity : null;
    }

    /** The subscription of the page. */
    public T getWebSubscription() {
        return getSubscription();
    }

    public T getWebAppSubscription() {
        return getSubscription();
    }

    /** The view that holds the page. */
    public View getRootView2() {
        return m_contentView;
    }

    /** The container of the web view: the content view, once made. */
    public View getWebAppContainer() {
        return m_contentView;
    }

    /**
     * The activity while it is neither finishing nor destroyed; null otherwise.
     */
    public Activity getActivityIfAlive() {
        Activity activity = getActivity();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed() ? activity : null;
    }

    /**
     * The activity the config menu actions act on.
     */
    public atws.activity.base.BaseActivity onConfigMenuAction() {
        Activity activity = getActivity();
        return activity instanceof atws.activity.base.BaseActivity ? (atws.activity.base.BaseActivity) activity : null;
    }

    /** The items of the config menu; none by default. */
    public List getConfigMenuItems() {
        return new java.util.ArrayList();
    }

    @Override
    public List getMenuItems() {
        return getConfigMenuItems();
    }

    /** Whether the screen offers an account chooser. */
    public boolean supportsAccountChooser() {
        return false;
    }

    /**
     * Tells the container whether to show its account chooser for this screen.
     */
    public void refreshAccountChooserView() {
        atws.activity.base.IAccountChooserProvider.setAccountChooserVisibility(this, supportsAccountChooser());
    }

    /**
     * How the account chooser shows: as the account filter of the screen.
     */
    public StateFlags getAccountChooserPolicy() {
        return StateFlags.HIDDEN;
    }

    @Override
    public StateFlags getAccountFilter() {
        return getAccountChooserPolicy();
    }

    /**
     * Whether the screen may be shown: its subscription says so.
     */
    @Override
    public boolean isAvailable() {
        T subscription = getSubscription();
        return subscription == null || subscription.isAvailable();
    }

    /**
     * The home screen of the app; its drawer is always offered.
     */
    public boolean isHomeRoot() {
        return false;
    }

    /**
     * Whether the page's processor was told that home shortcuts are supported.
     */
    public boolean supportsHomeShortcuts() {
        Gen2BaseWebAppProcessor processor = m_processor;
        java.util.Map options = processor != null ? processor.getSharedOptions() : null;
        return options != null && Boolean.TRUE.equals(options.get("supportsHomeShortcutsConfig"));
    }
}
