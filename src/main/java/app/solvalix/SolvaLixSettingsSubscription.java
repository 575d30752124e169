/*
 * Settings web-app subscription that keeps the lens-settings behaviour but reports its own fixed
 * name. Its URL logic is a SolvaLixUrlLogic built from this subscription and its web app params.
 */
package app.solvalix;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import lenssettings.LensSettingsSubscription;

/**
 * Settings web app subscription. It builds the same SolvaLixUrlLogic as SolvaLixWebAppSubscription.
 */
public class SolvaLixSettingsSubscription extends LensSettingsSubscription {
    @Override
    public String getSubscriptionName() {
        return "SolvaLixSettingsSubscription";
    }

    public SolvaLixSettingsSubscription(BaseSubscription.SubscriptionKey subscriptionKey, WebAppParams params) {
        super(subscriptionKey, params);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        // This subscription is passed as the WebDrivenHost of the URL logic.
        return new SolvaLixUrlLogic(this, getWebAppParams());
    }
}
