/*
 * SSO-authenticated REST web app fragment for fundamentals, backed by a
 * FundamentalsWebAppSubscription. It keeps its WebView retained, does not reload on resume and
 * uses the expandable compact view mode. Back presses move through the WebView history but stop at
 * the page of the loaded contract.
 */
package atws.activity.melneno.restapiwebapp.fundamentals;

import app.logging.StringUtils;

import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import atws.activity.base.StateFlags;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import app.fundamentals.webapp.FundamentalsWebAppSubscription;

import melneno.WebAppType;

public class FundamentalsWebAppFragment extends RestWebAppFragment<FundamentalsWebAppSubscription> {

    @Override
    public String getSubscriptionName() {
        return "FundamentalsWebAppFragment";
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public boolean shouldRetainWebView() {
        return true;
    }

    @Override
    public boolean shouldReloadOnResume() {
        // Not reloading keeps the page and history intact across resumes, which back navigation
        // relies on.
        return false;
    }

    @Override
    public FundamentalsWebAppSubscription createSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        return new FundamentalsWebAppSubscription(key, params);
    }

    @Override
    public StateFlags getViewMode() {
        return StateFlags.COMPACT_EXPANDABLE;
    }

    @Override
    public boolean handleBackNavigation(WebView webView) {
        // Returning false leaves the back press to the caller, either when there is no history or
        // when the current page belongs to the loaded contract.
        if (webView.canGoBack()) {
            WebBackForwardList webHistory = webView.copyBackForwardList();
            // getOriginalUrl is the URL first requested for this entry, before any redirects.
            String currentHistoryPage = webHistory.getCurrentItem().getOriginalUrl();
            String contractLoaded = getSubscription().getContractId();
            // do not go back to fundamentals page
            if (StringUtils.matches(contractLoaded, currentHistoryPage)) {
                return false;
            } else {
                webView.goBack();
                return true;
            }
        }
        return false;
    }
}
