/*
 * Fragment for the option exercise screen that always shows a web view backed by an IServer web
 * app. It builds its OptionExerciseSubscription from web-app parameters read out of its arguments,
 * and once the view is ready shows the privacy-mode snackbar over its root view. It reports
 * compact state flags and is not the impact app variant.
 */
package atws.activity.exercise;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.StateFlags;
import atws.activity.melneno.WebDrivenFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebAppParams;

import org.json.JSONException;

import utils.PrivacyModeSnackbar;

import melneno.WebAppType;

public class OptionExerciseFragment extends WebDrivenFragment<OptionExerciseSubscription> {
    @Override
    public boolean isShowingWebView() {
        return true;
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.IServer;
    }

    @Override
    public void onViewReady(View v, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(v, savedInstanceState);
        new PrivacyModeSnackbar().showInFragment(this, getRootView());
    }

    @Override
    public OptionExerciseSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... objects) {
        Bundle arguments = getArguments();
        WebAppParams webParams = WebHtmlUtil.getWebAppUrlData(arguments);
        // Arguments without web-app init data cannot start the web app, so creation fails with
        // IllegalArgumentException.
        if (webParams == null) {
            throw new IllegalArgumentException("Webapp init data missed");
        }
        // The key passed in is not used here; the fragment's own subscription callbacks key is
        // passed instead.
        return createSubscription(getSubscriptionCallbacks(), webParams);
    }

    /**
     * Hook for binding the toolbar's FAQ items once the screen is set up; the classic screen's
     * toolbar has none.
     */
    public void applyFaqTracking(Bundle args) {
    }

    @Override
    public boolean isImpactApp() {
        return false;
    }

    public OptionExerciseSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, WebAppParams webAppParams) {
        return new OptionExerciseSubscription(subscriptionKey, webAppParams);
    }

    @Override
    public StateFlags getStateFlags() {
        return StateFlags.COMPACT;
    }

    @Override
    public String getLogTag() {
        return "OptionExerciseFragment";
    }
}
