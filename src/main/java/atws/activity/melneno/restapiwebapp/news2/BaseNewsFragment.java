/*
 * Base for news web app fragments driven by a SearchableNewsBase subscription. Navigation answers
 * read that subscription's state: with no subscription, a pending payload or selected items, back
 * navigation, the back button and the feature are reported off. A pending payload alone also
 * switches the toolbar icon to BACK. The web processor tries to open http and https links that the
 * subscription places under its REST URL in an external handler first. Subclasses supply the
 * fallback title through getTitleResId.
 */
package atws.activity.melneno.restapiwebapp.news2;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivity;
import atws.activity.base.DefaultFlags;
import atws.activity.base.ToolbarHelper;
import atws.activity.navmenu.NavMenuHandler;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;

import control.AppType;
import control.Control;

import app.news.SearchableNewsBase;

import org.json.JSONException;

import resources.StringResources;

import utils.UrlSchemeChecks;

import melneno.WebAppType;

public abstract class BaseNewsFragment<T extends SearchableNewsBase> extends RestWebAppFragment<T> {

    /**
     * Asks the user to confirm leaving through the navigation menu handler; with no attached
     * activity only a warning is logged.
     */
    public void finishOnBack() {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            NavMenuHandler.confirmExit(activity, activity.getNavMenuController());
        } else {
            getLog().warn(".onFinishWebApp can't send back press due activity is null");
        }
    }

    @Override
    public boolean handleBackPress() {
        // The base class gets the first chance. After that the press counts as handled only when a
        // subscription exists and has no pending payload; for example, a null subscription returns
        // false.
        if (super.handleBackPress()) {
            return true;
        }

        SearchableNewsBase subscription = getSubscription();
        return subscription != null && !subscription.hasPendingPayload();
    }

    @Override
    public Gen2BaseWebAppProcessor createWebAppProcessor() {
        return new Gen2BaseWebAppProcessor(this) {
            @Override
            public String getProcessorName() {
                return "BaseNewsFragment.Gen2BaseWebAppProcessor";
            }

            @Override
            public WebViewClient createWebViewClient() {
                return new WebAppViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        Uri uri = request.getUrl();
                        String scheme = uri.getScheme();
                        FragmentActivity activity = BaseNewsFragment.this.getHostActivity();

                        // try to open matching http(s) links outside of the web view
                        SearchableNewsBase subscription = BaseNewsFragment.this.getSubscription();
                        // A link is tried externally only when its scheme is http or https, a
                        // subscription exists and it reports the URL as under its REST URL. If the
                        // external open returns false or throws, loading falls through to the
                        // default client handling, and a throw is also logged.
                        if ((UrlSchemeChecks.isHttpUrl(scheme) || UrlSchemeChecks.isHttpsUrl(scheme)) &&
                                subscription != null &&
                                subscription.isUnderRestUrl(uri.toString())) {
                            try {
                                if (BaseUIUtil.openUrlExternallyIfPossible(activity, uri, getLogger())) {
                                    return true;
                                }
                            } catch (Throwable e) {
                                getLogger().error(String.format("failed to open \"%s\" externally", uri), e);
                            }
                        }
                        return super.shouldOverrideUrlLoading(view, request);
                    }
                };
            }
        };
    }

    /**
     * Does nothing when there is no parent toolbar helper; otherwise it pushes both the current
     * title and the title layout.
     */
    public void updateToolbarTitle() {
        ToolbarHelper toolbarHelper = getParentListener();
        if (toolbarHelper != null) {
            toolbarHelper.setHeader(getTitle(), getTitleLayoutRes());
        }
    }

    @Override
    public boolean isBackAllowed() {
        // True only with a subscription that has neither a pending payload nor selected items;
        // hasBackButton applies the same test.
        SearchableNewsBase subscription = getSubscription();
        return subscription != null && !subscription.hasPendingPayload() && !subscription.hasSelectedItems();
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public TwsToolbar.NavDefaultDrawable getNavDrawable(TwsToolbar toolbar) {
        SearchableNewsBase subscription = getSubscription();

        // A pending payload forces the BACK icon. Otherwise, including when no subscription exists
        // yet, the toolbar's default icon is used.
        return subscription != null && subscription.hasPendingPayload() ? TwsToolbar.NavDefaultDrawable.BACK : toolbar.getNavDrawableDefault();
    }

    @Override
    public boolean hasBackButton() {
        SearchableNewsBase subscription = getSubscription();
        return subscription != null && !subscription.hasPendingPayload() && !subscription.hasSelectedItems();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        updateToolbarTitle();
    }

    @Override
    public boolean isFeatureAvailable() {
        SearchableNewsBase subscription = getSubscription();
        // Adds the auth store's enabled check to the same subscription tests that isBackAllowed
        // uses.
        return Control.getInstance().getAuthStore().isEnabled() &&
                subscription != null &&
                !subscription.hasPendingPayload() &&
                !subscription.hasSelectedItems();
    }

    @Override
    public String getTitle() {
        SearchableNewsBase subscription = getSubscription();
        String title = subscription != null ? subscription.getPendingTitle() : null;
        // The subclass's string resource is used only when there is no subscription or its pending
        // title is null; a non-null pending title always wins.
        return title == null ? StringResources.getString(getTitleResId()) : title;
    }

    public abstract int getTitleResId();

    public void updateNavigation() {
        // requireActivity throws if the fragment is detached, and the cast requires a BaseActivity
        // host.
        BaseActivity activity = (BaseActivity) requireActivity();
        activity.getMessageHelper().setTitle(activity.getToolbarTitle());
    }

    @Override
    public boolean shouldShowAccountSelector() {
        SearchableNewsBase subscription = getSubscription();
        // Hidden in the impact app type, when the base class hides it, without a subscription, or
        // while items are selected; a pending payload alone does not hide it.
        return !AppType.impact() && super.shouldShowAccountSelector() && subscription != null && !((SearchableNewsBase) getSubscription()).hasSelectedItems();
    }
}
