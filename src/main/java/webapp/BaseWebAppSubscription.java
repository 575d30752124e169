package webapp;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import lenssettings.LensSettingsSubscription;

import org.json.JSONException;
import org.json.JSONObject;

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

    /**
     * Answers the page's action without throwing: a malformed message is logged and gets no answer.
     */
    @Override
    public String preProcessCustomSentData(JSONObject data, String action) {
        try {
            return super.preProcessCustomSentData(data, action);
        } catch (JSONException e) {
            logger().err(".preProcessCustomSentData action " + action + " failed: " + e.getMessage());
            return null;
        }
    }
}
