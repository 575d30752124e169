/*
 * Shows the portfolio as a persistent REST web app inside a retained fragment. A refresh request
 * that arrives while the fragment is hidden marks a snapshot as pending on the subscription. The
 * next resume consumes that mark and sends a refresh message to the web app if refreshing is
 * allowed. onReset unsubscribes the web subscription.
 */
package atws.activity.portfolio;

import android.content.Intent;
import android.os.Bundle;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.web.WebAppParams;

import org.json.JSONException;

import melneno.WebAppType;

public class PortfolioWebFragment extends RestWebAppFragment<PortfolioWebSubscription> {

    @Override
    public int getLayoutId() { return R.layout.web_driven_layout_section; }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded(savedInstanceState);
        // Retaining the instance keeps this fragment object across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Because && short-circuits, consumeSnapshotPending runs only when canRefresh is true, so
        // a pending mark waits for a later resume.
        if (canRefresh() && getWebSubscription().consumeSnapshotPending()) {
            sendToWebApp("{\"action\":\"refresh\"}");
        }
    }


    @Override
    public boolean isWebAppPersistent() {
        return true;
    }

    @Override
    public PortfolioWebSubscription createWebAppSubscription(BaseSubscription.SubscriptionKey subscriptionKey, WebAppParams webAppParams) {
      // A null params object is replaced by a default WebAppParams.
      return new PortfolioWebSubscription(subscriptionKey, webAppParams == null ? new WebAppParams() : webAppParams);
    }

    public void onReset() {
        final BaseSubscription subscription = getWebSubscription();
        if (subscription != null) {
            // Only the subscribed state is cleared; a missing subscription is just logged.
            subscription.setSubscribed(false);
        } else {
            getLog().warn(".onReset can't unsubscribe. Subscription is missed");
        }
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent intent) {
        if (requestCode == ActivityRequestCodes.REFRESH_PORTFOLIO) {
            // A visible fragment refreshes now, while a hidden one defers by marking the snapshot
            // pending for onResumeGuarded.
            if (isVisible()) {
                if (canRefresh()) {
                    sendToWebApp("{\"action\":\"refresh\"}");
                }
            } else {
                getSubscription().markSnapshotPending();
            }
        }
    }

    @Override
    public String getScreenName() {
       return "PortfolioWebFragment";
    }
}
