/*
 * Shows the disclosures web app as an SSO REST web app; the fragment only picks the web app type
 * and builds its DisclosuresSubscription.
 */
package atws.activity.melneno.restapiwebapp.disclosures;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import disclosures.DisclosuresSubscription;

import melneno.WebAppType;

/**
 * The disclosures web app.
 */
public class DisclosuresFragment extends RestWebAppFragment<DisclosuresSubscription> {
    @Override
    public WebAppType getWebAppType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public DisclosuresSubscription createSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        // Null params are replaced by an empty WebAppParams, so the subscription always receives a
        // params object.
        return new DisclosuresSubscription(key, params != null ? params : new WebAppParams());
    }
}
