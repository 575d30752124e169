package webapp;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import lenssettings.LensSettingsSubscription;

/**
 * A lens settings web app that loads the address of its params.
 */
public class BaseWebAppSubscription extends LensSettingsSubscription {

    public BaseWebAppSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        super(key, params);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new RestWebAppUrlLogic(getInitData(), this);
    }
}
