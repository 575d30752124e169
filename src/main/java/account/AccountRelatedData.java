package account;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;
import implens.ImpLensWebAppSubscription;

/**
 * The subscription of the lens web page that shows the data of one account.
 */
public class AccountRelatedData extends ImpLensWebAppSubscription {

    public AccountRelatedData(BaseSubscription.SubscriptionKey key, WebAppParams params, Account account) {
        super(key, params, account);
    }
}
