/*
 * Account-bound web-app subscription that uses SolvaLixUrlLogic and filters incoming page data.
 * When the screen was opened from contract details and the payload's conidEx equals the one the
 * hosting activity was launched with, it finishes that activity. Any other data goes to the base
 * class as usual.
 */
package app.solvalix;

import app.logging.StringUtils;

import account.Account;

import android.app.Activity;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.OpenedFromCdFlag;
import atws.shared.web.WebAppParams;
import atws.shared.web.WebViewFlag;

import org.json.JSONObject;

import implens.ImpLensWebAppSubscription;

/**
 * SolvaLix web app subscription tied to an account.
 */
public class SolvaLixWebAppSubscription extends ImpLensWebAppSubscription {
    public SolvaLixWebAppSubscription(BaseSubscription.SubscriptionKey _key, WebAppParams params, Account account) {
        super(_key, params, account);
    }

    @Override
    public void onDataReceived(JSONObject data) {
        if (data != null) {
            String receivedConidEx = data.optString("conidEx");
            WebAppParams webAppParams = getCurrentWebAppParams();
            // When opened from the contract details screen for the same contract, just close instead of reopening it
            if (webAppParams != null && WebViewFlag.containsFlag(OpenedFromCdFlag.OPENED_FROM_CD, webAppParams.getDisplayRules())) {
                Activity activity = getActivity();
                // The comparison is against the conidExchange extra of the intent that started the
                // activity, and it only happens when an activity is attached.
                if (activity != null && StringUtils.areEqual(receivedConidEx, activity.getIntent().getStringExtra("atws.activity.conidExchange"))) {
                    activity.finish();
                    // Returning here skips super.onDataReceived, so the base class never processes
                    // this payload.
                    return;
                }
            }
        }
        // This line is reached for null data, for screens not opened from contract details, when
        // there is no activity, or when the contract differs.
        super.onDataReceived(data);
    }

    @Override
    public String getSubscriptionName() {
        return "SolvaLixWebAppSubscription";
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new SolvaLixUrlLogic(this, getWebAppParams());
    }
}
