package implens;

import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import lenssettings.LensSettingsSubscription;

import melneno.RestWebAppName;

/**
 * Settings of the impact lens: the impact dashboard web app at the settings address of the
 * params.
 */
public class ImpLensSettingsSubscription extends LensSettingsSubscription {

    public ImpLensSettingsSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        super(key, params);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new RestWebAppInitDataLogic(this, RestWebAppName.IMPACT_LENS, getInitData());
    }

    @Override
    public String getSubscriptionName() {
        return "ImpLensSettingsSubscription";
    }
}
