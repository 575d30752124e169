package implens;

import account.Account;

import app.logging.StringUtils;

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.lens.AccountAwareLensWebApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import org.json.JSONException;
import org.json.JSONObject;

import melneno.RestWebAppName;

/**
 * The impact lens web app of an account. It reloads when the lens state of the account changes,
 * and a contract the page picks ("open_contract" with "conidEx") opens in contract details.
 */
public class ImpLensWebAppSubscription extends RestWebAppSubscription {
    public final Account account;

    public ImpLensWebAppSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params, Account account) {
        super(key, params);
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }

    /**
     * The params the page was opened with.
     */
    public WebAppParams getCurrentWebAppParams() {
        return getInitData();
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new AccountAwareLensWebApp(this, RestWebAppName.IMPACT_LENS, true, getInitDataOrEmpty()) {
        };
    }

    @Override
    public String preProcessCustomSentData(JSONObject data, String action) throws JSONException {
        if ("open_contract".equals(action)) {
            onDataReceived(data.optJSONObject("data"));
            return null;
        }
        return super.preProcessCustomSentData(data, action);
    }

    /**
     * Opens the contract the page picked.
     */
    public void onDataReceived(JSONObject data) {
        String conidEx = data != null ? data.optString("conidEx", null) : null;
        if (StringUtils.isEmpty(conidEx)) {
            logger().warning(".onDataReceived no contract to open: " + data);
            return;
        }
        onItemSelected(app.quote.QuotePersistentItem.QuotePersistentItemBuilder.copyOf(createSelection(conidEx, data.optString("secType", null)).getQuoteItem()));
    }

    @Override
    public String getSubscriptionName() {
        return "ImpLensWebAppSubscription";
    }
}
