/*
 * Hosts a web app inside a container view. It inflates a web-view layout, or a fallback when none
 * is available, and on success creates the Gen2BaseWebAppProcessor that sets up the web view,
 * loads URLs and sends JSON. The inflated flag guards the calls that load or send through the
 * processor, because the processor and web view exist only after a web-view inflate. A local
 * broadcast re-inflates the layout and resubscribes. release unregisters that broadcast, drops the
 * result holder and destroys the processor. The subscription and the result holder are set from
 * outside after construction.
 */
package app.gardenor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.activity.melneno.ResultCallback;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.WebDrivenView;
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebAppParams;

import app.logging.StringUtils;
import control.AllowedFeatures;
import ssoserver.BrowserType;
import utils.CommonUtils2;
import melneno.WebAppType;
import melneno.WebViewUrl;

public abstract class PerformanceDetailsWebViewWrapper implements WebDrivenView {
    /**
     * The layout resource inflated by each call to inflateLayout.
     */
    public final int layoutId;
    public Gen2BaseWebAppProcessor processor;
    public final WebAppType webAppType;
    public WebView webView;
    public View loadingSign;
    public TextView loadingText;
    public ProgressBar progressBar;
    public WebDrivenSubscription subscription;
    public ResultCallback webAppHolder;
    /**
     * Set only by a web-view inflate, so getActivity and getWebAppSettings return null before
     * then, even when the constructor received an activity.
     */
    public Activity activity;
    public View containerView;
    /**
     * Set true by the first inflate that yields the web view and never cleared in this class.
     */
    public boolean inflated;
    public LocalBroadcastManager broadcastManager;
    public BroadcastReceiver receiver;

    public PerformanceDetailsWebViewWrapper(View containerView, Activity activity, WebAppType webAppType, int layoutId) {
        this.containerView = containerView;
        this.webAppType = webAppType;
        this.layoutId = layoutId;
        final FrameLayout layoutContainer = (FrameLayout) containerView.findViewById(R.id.web_driven_layout_container);
        final ViewGroup fLayout = layoutContainer;
        inflated = false;
        // With no activity, nothing is registered or inflated, and the wrapper stays uninflated.
        if (activity != null) {
            // On the continue-with-current-webview broadcast, re-inflates with the constructor's
            // activity and resubscribes, but only once a subscription has been set.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    BaseSubscription webSubscription = getSubscription();
                    if (webSubscription != null) {
                        PerformanceDetailsWebViewWrapper.this.inflateLayout(activity, fLayout);
                        webSubscription.resubscribe(true);
                    }
                }
            };
            broadcastManager = LocalBroadcastManager.getInstance(activity);
            broadcastManager.registerReceiver(receiver, new IntentFilter("atws.CONTINUE_WITH_CURRENT_WEBVIEW_ACTION"));
            inflateLayout(activity, fLayout);
        } else {
            CommonUtils2.logError("PerformanceDetailsWebViewWrapper can't inflate layout due activity is null");
        }
    }

    public void setSubscription(WebDrivenSubscription subscription) {
        this.subscription = subscription;
    }

    @Override
    public WebDrivenSubscription getSubscription() {
        return subscription;
    }

    @Override
    public Gen2BaseWebAppProcessor getConfig() {
        return processor;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    public void setWebAppHolder(ResultCallback holder) {
        this.webAppHolder = holder;
    }

    /**
     * The message text is dropped; only the level reaches the holder, and nothing happens when no
     * holder is set.
     */
    @Override
    public void showError(String message, Integer webAppMessageLevel) {
        ResultCallback holder = this.webAppHolder;
        if (holder != null) {
            holder.onResult(webAppMessageLevel);
        }
    }

    @Override
    public WebAppType getWebAppType() {
        return webAppType;
    }

    /**
     * Returns null until a web view exists. Otherwise each call replaces the web view with a fresh
     * one from recreateWebView and sets it up with the processor when inflated, so an instance
     * obtained earlier is no longer the current one.
     */
    @Override
    public WebView getPrimaryWebView() {
        if (this.webView == null) {
            return null;
        }
        this.webView = WebHtmlUtil.recreateWebView(this.containerView);
        WebView webView = this.webView;

        if (inflated && webView != null) {
            Gen2BaseWebAppProcessor processor = this.processor;
            if (processor != null) {
                processor.setupWebView(webView);
            } else {
                CommonUtils2.logError(".renewWebView can not setup webView. m_webAppProcessor is null");
            }
        }
        return webView;
    }

    @Override
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * setSubscription must have been called first.
     */
    @Override
    public void refresh() {
        subscription.refreshData();
    }

    @Override
    public void loadUrl(String url) {
        if (inflated) {
            processor.sendNativeHttpResponse(url);
        }
    }

    @Override
    public View getSpinnerView() {
        return loadingSign;
    }

    /**
     * Null data or an empty URL is only logged. With the debug URL feature on, loading waits for
     * the edit dialog, which is shown on the UI thread; otherwise the URL is loaded directly.
     */
    @Override
    public void handleCommand(WebViewUrl data) {
        if (inflated) {
            if (data == null || !StringUtils.isNotEmpty(data.getUrl())) {
                CommonUtils2.logError(getClass().getSimpleName() + "PerformanceDetailsWebViewWrapper.loadWebViewData failed data is null ");
            } else if (AllowedFeatures.debugWebappUrl.isEnabled()) {
                Activity act = activity;
                if (act != null) {
                    act.runOnUiThread(
                            () -> showUrlEditDialog(data));
                }
            } else {
                loadWebApp(data);
            }
        }
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    /**
     * The OK button saves the trimmed edited text into data. Loading happens in the dismiss
     * listener, which also runs after OK, so the edited URL is what gets loaded; dismissing any
     * other way loads the URL unchanged.
     */
    public final void showUrlEditDialog(final WebViewUrl data) {
        if (activity != null) {
            final EditText edittext = new EditText(activity);
            edittext.setText(data.getUrl());
            new AlertDialog.Builder(activity).setView(edittext).setTitle("WebApp URL").setMessage("This URL will be loaded into WebView").setPositiveButton("OK", (dialog, which) -> {
                PerformanceDetailsWebViewWrapper.saveUrl(data, edittext, dialog, which);
            }).setOnDismissListener(dialog -> onUrlDialogDismissed(data, dialog)).create().show();
        }
    }

    /**
     * @noinspection unused
     */
    public final void onUrlDialogDismissed(final WebViewUrl data, DialogInterface dialog) {
        loadWebApp(data);
    }

    private void loadWebApp(WebViewUrl data) {
        if (inflated) {
            processor.loadWebViewData(data);
        }
    }

    /**
     * @noinspection unused
     */
    public static void saveUrl(final WebViewUrl data, final EditText edittext, DialogInterface dialog, int id) {
        data.setUrl(edittext.getText().toString().trim());
    }

    /**
     * Returns false while uninflated; otherwise returns the processor's result.
     */
    @Override
    public boolean sendJsonMessage(String json) {
        if (inflated) {
            return processor.sendToWebApp(json);
        }
        return false;
    }

    /**
     * On a web-view inflate, marks the wrapper inflated, looks up the web view, spinner, text and
     * progress bar, and stores the activity. It then destroys any earlier processor before
     * creating and wiring a new one, so repeated inflates leave no old processor running. The
     * container's children are replaced with the root view in both cases, so a fallback layout is
     * shown too, while the earlier views and processor stay as they were.
     */
    public void inflateLayout(Activity activity, ViewGroup layoutContainer) {
        Pair<Boolean, View> viewPair = WebHtmlUtil.inflateWebViewOrFallback(activity.getLayoutInflater(), layoutId, null, false, true, true);

        // first tells whether the web view layout itself was inflated
        View rootView = viewPair.second;
        Boolean rootBoolean = viewPair.first;
        boolean webViewUsed = CommonUtils2.valueOrDefaultBoolean(rootBoolean, false);
        if (webViewUsed) {
            inflated = true;
            webView = rootView.findViewById(R.id.tws_web_view);
            loadingSign = rootView.findViewById(R.id.loading_sign);
            loadingText = rootView.findViewById(R.id.loading_text);
            progressBar = rootView.findViewById(R.id.loading_progress);
            this.activity = activity;

            if (processor != null) {
                processor.destroy();
            }
            processor = Gen2BaseWebAppProcessor.newInstance(this);
            processor.setupWebView(webView);
        }
        layoutContainer.removeAllViews();
        layoutContainer.addView(rootView);
    }

    /**
     * Returns null when the activity, its intent or the intent's extras are missing.
     */
    @Override
    public WebAppParams getWebAppSettings() {
        Intent intent = activity != null ? activity.getIntent() : null;
        Bundle bundle = intent != null ? intent.getExtras() : null;
        return bundle != null ? WebHtmlUtil.getWebAppUrlData(bundle) : null;
    }

    @Override
    public View getContentView() {
        return containerView;
    }

    /**
     * Always false here; readiness is reported instead through isPageLoaded, which asks the
     * processor.
     */
    @Override
    public boolean isWebAppReady() {
        return false;
    }

    @Override
    public boolean isPageLoaded() {
        return processor != null && processor.isReady();
    }

    @Override
    public TextView getErrorView() {
        return loadingText;
    }

    /**
     * Returns null until a web view has been inflated.
     */
    @Override
    public Resources getResources() {
        if (!inflated || webView == null) {
            return null;
        }
        return webView.getResources();
    }

    /**
     * Hands the URL to the subscription's openSsoLink with the internal browser and returns its
     * answer; returns false when no subscription is set.
     */
    @Override
    public final boolean isUrlSupported(String url) {
        StateBoundSubscription currentSubscription = this.subscription;
        return currentSubscription != null && currentSubscription.openSsoLink(url, BrowserType.INTERNAL, null, true, null, null, null);
    }

    /**
     * The receiver is unregistered only if it was registered, and the processor is destroyed only
     * if one was created by a web-view inflate.
     */
    public void release() {
        if (broadcastManager != null && receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
        }
        webAppHolder = null;
        if (inflated) {
            processor.destroy();
        }
    }
}
