package lenssettings;

import account.Account;

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.lens.LensStatesManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import control.Control;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lens settings web app. The page may set the screen title ("settings_title") and reports saved
 * settings ("settings_saved"), which marks the lens of the selected account as set up.
 */
public abstract class LensSettingsSubscription extends RestWebAppSubscription {
    public volatile String settingsTitle;

    public LensSettingsSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        super(key, params);
    }

    /**
     * The title the page asked for, null when it asked for none.
     */
    public String getSettingsTitle() {
        return settingsTitle;
    }

    @Override
    public String preProcessCustomSentData(JSONObject data, String action) throws JSONException {
        if ("settings_title".equals(action)) {
            JSONObject payload = data.optJSONObject("data");
            settingsTitle = payload != null ? payload.optString("title", null) : null;
            return null;
        }
        if ("settings_saved".equals(action)) {
            Account account = Control.getInstance().getSelectedAccount();
            if (account != null) {
                LensStatesManager.getInstance().setState(account.getAccountId(), LensStatesManager.UserState.SET);
            }
            return null;
        }
        return super.preProcessCustomSentData(data, action);
    }
}
