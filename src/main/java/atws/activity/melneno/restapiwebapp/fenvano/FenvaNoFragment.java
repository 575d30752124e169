/*
 * Configures the FenvaNo screen as a REST web app fragment. newInstance stores the given bundle as
 * its arguments. The fixed overrides choose the RestApi_SSO_JSI web app type, refuse back
 * navigation, report the feature as unavailable and hide the account selector.
 */
package atws.activity.melneno.restapiwebapp.fenvano;

import android.os.Bundle;

import app.fenvano.FenvaNoSubscription;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import melneno.WebAppType;

public class FenvaNoFragment extends RestWebAppFragment<FenvaNoSubscription> {

    public static FenvaNoFragment newInstance(Bundle arguments) {
        FenvaNoFragment fragment = new FenvaNoFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public boolean isBackAllowed() {
        return false;
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.RestApi_SSO_JSI;
    }

    @Override
    public boolean isFeatureAvailable() {
        return false;
    }

    @Override
    public FenvaNoSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, WebAppParams params) {
        // Each call builds a fresh FenvaNoSubscription from the given key and params; no earlier
        // instance is reused.
        return new FenvaNoSubscription(subscriptionKey, params);
    }

    @Override
    public boolean shouldShowAccountSelector() {
        return false;
    }

    @Override
    public String getLogTag() {
        return "FenvaNoFragment";
    }
}
