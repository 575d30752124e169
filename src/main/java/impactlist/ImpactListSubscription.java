package impactlist;

import account.Account;

import implens.ImpLensWebAppSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

/**
 * The impact lens web app as the impact list screen shows it: for the account that is selected
 * when the screen opens.
 */
public class ImpactListSubscription extends ImpLensWebAppSubscription {

    public ImpactListSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params, Account account) {
        super(key, params, account);
    }

    @Override
    public String getSubscriptionName() {
        return "ImpactListSubscription";
    }
}
