/*
 * Contract between web-app fragments and shared loading logic: implementers expose their web view,
 * spinner, error text and progress bar, along with the config, subscription and SSO needs.
 * Defaults cover common choices, such as PDF as the fallback mime type, two retries and no back
 * navigation. The static showLoadResult and the default showLoadingFailed switch those views
 * between the loaded and failed states. isUrlAllowed and needsSsoToken decide whether a requested
 * download may proceed and whether an SSO token is requested.
 */
package atws.activity.melneno;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.logging.StringUtils;
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import atws.app.R;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.DownloadManagerMediator;
import atws.shared.web.WebAppParams;

import java.net.HttpURLConnection;

import ssoserver.RestWebAppSsoParamsMgr;

import melneno.WebAppType;
import melneno.WebViewUrl;

public interface WebDrivenView {

    Gen2BaseWebAppProcessor getConfig();

    WebAppType getWebAppType();

    WebView getWebView();

    View getSpinnerView();

    default String getDefaultMimeType() {
        return "application/pdf";
    }

    default int getMaxRetries() {
        return 2;
    }

    default int getTopOffset() {
        return 0;
    }

    TextView getErrorView();

    ProgressBar getProgressBar();

    WebAppParams getWebAppSettings();

    void showError(String msg, Integer redirectResult);

    /**
     * 
     * @param url to load
     */
    void loadUrl(String url);

    default boolean isBackNavigationEnabled() {
        return false;
    }

    boolean sendJsonMessage(final String jsonMsg);

    default boolean isFullScreen() {
        return false;
    }

    /**
     * @return true when the web view takes the height that the page reports when ready
     */
    default boolean isAutoLoginEnabled() {
        return false;
    }

    void refresh();

    boolean isPageLoaded();

    boolean isWebAppReady();

    WebDrivenSubscription getSubscription();

    boolean isUrlSupported(String url);

    WebView getPrimaryWebView();

    static void showLoadResult(int loadResult, String loadResultMsg, WebDrivenView fragment) {
        // Without a web view the call changes no views.
        if (fragment.getWebView() != null) {

            // Hide shared spinner view.
            WebDrivenSubscription.showSharedSpinner(false, fragment);

            TextView errorView = fragment.getErrorView();
            if (errorView != null) {
                errorView.setText(loadResultMsg);
            }

            // The fragment's own spinner is hidden for every result, success or not.
            BaseUIUtil.setVisibleOrGone(fragment.getSpinnerView(), false);
            if (fragment.getProgressBar() != null) {
                // The progress bar stays visible only for HTTP 200; for example, a 404 hides it,
                // while the message still goes into the error view.
                BaseUIUtil.setVisibleOrGone(fragment.getProgressBar(), loadResult == HttpURLConnection.HTTP_OK);
            }
        }
    }

    default void showLoadingFailed() {
        // The web view is hidden and the error view is shown with the fixed loading-failed text,
        // replacing any earlier message.
        BaseUIUtil.setVisibleOrGone(getWebView(), false);
        TextView errorView = getErrorView();
        if (errorView != null) {
            errorView.setText(R.string.WEB_APP_LOADING_FAILED);
            BaseUIUtil.setVisibleOrGone(errorView, true);
        }
        BaseUIUtil.setVisibleOrGone(getSpinnerView(), false);
    }

    /**
     * @return true if the web-application type needs an SSO token and SSO is not disabled.
     */
    default boolean needsSsoToken() {
        return getWebAppType().needSSOToken() && !isSsoDisabled();
    }

    /**
     * @return true if REUTERS2 SSO is not allowed for web-applications
     */
    static boolean isSsoDisabled() {
        return !RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2.isAllowed();
    }

    Activity getActivity();

    void handleCommand(WebViewUrl dispatchCmd);

    default boolean canShowPage() {
        return true;
    }

    default boolean isDownloadAllowed() {
        return true;
    }

    default boolean isUrlAllowed() {
        // With no download listener the requested URL is null.
        DownloadManagerMediator downloadListener = getConfig().getDownloadListener();
        String requestedUrl = downloadListener != null ? downloadListener.getUrl() : null;
        WebDrivenSubscription s = getSubscription();
        String allowedUrl = s != null ? s.getAllowedUrl() : null;
        // When the subscription names an allowed URL, a download passes only if its URL equals
        // that one. With no subscription or no allowed URL, every request passes.
        if (allowedUrl != null) {
            return StringUtils.equals(allowedUrl, requestedUrl);
        }
        return true;
    }

    default boolean needReload() {
        return false;
    }

    Resources getResources();

    View getContentView();
}
