/*
 * Intercepts custom messages sent by the web app before the default handling. Types handled by URL
 * logic are consumed by returning null. For "ia-url-open", the message's data.url opens
 * IAPortfolioActivity. For "manage_ia_model", data.model is passed to IaSimulation.manageModel.
 * Any other type goes straight to super.
 */
package atws.activity.melneno.restapiwebapp.lens;

import app.logging.StringUtils;

import android.app.Activity;
import android.content.Intent;

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.impact.explore.iaportfolio.IAPortfolioActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import ia.IaSimulation;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LensCustomSentDataWebApp extends RestWebAppSubscription {
    public LensCustomSentDataWebApp(BaseSubscription.SubscriptionKey key, WebAppParams data) {
        super(key, data);
    }

    @Override
    public String preProcessCustomSentData(JSONObject jsonObject, String type) throws JSONException {
        // A null return marks the message as consumed here, which is why each handled or malformed
        // case below returns null.
        if (isHandledByUrlLogic(type)) {
            return null;
        }
        if ("ia-url-open".equals(type)) {
            JSONObject data = jsonObject.optJSONObject("data");
            if (data == null) {
                getLogger().warning(".preProcessCustomSentData can't process action ia-url-open. No data found in JSON");
                return null;
            }
            // optString yields "" for a missing key, so the isEmpty check covers both an absent
            // and a blank url.
            String url = data.optString("url");
            if (StringUtils.isEmpty(url)) {
                getLogger().warning(".preProcessCustomSentData can't process action ia-url-open. URL was not found");
                return null;
            }
            Activity activity = activity();
            if (activity == null) {
                getLogger().warning(".preProcessCustomSentData can't process action ia-url-open. Activity was not found");
                return null;
            }
            Intent intent = new Intent(activity, IAPortfolioActivity.class);
            // The new activity gets WebAppParams holding only the base URL, under the same extra
            // key the web app activities read.
            intent.putExtra("atws.activity.webapp.url.data", new WebAppParams().setBaseUrl(url));
            activity.startActivity(intent);
            return null;
        } else if ("manage_ia_model".equals(type)) {
            JSONObject data = jsonObject.optJSONObject("data");
            if (data == null) {
                getLogger().warning(".preProcessCustomSentData can't process action manage_ia_model. No data found in JSON");
                return null;
            }
            String id = data.optString("model");
            if (StringUtils.isEmpty(id)) {
                getLogger().warning(".preProcessCustomSentData can't process action manage_ia_model. Model id was not found");
                return null;
            }
            IaSimulation.manageModel(id);
        }
        return super.preProcessCustomSentData(jsonObject, type);
    }
}
