package atws.activity.selectcontract;

import atws.shared.selectcontract.RedirectTarget;

import java.util.List;

/**
 * Base of the contract search screens that query by symbol with QueryContractSubscription.
 */
public abstract class BaseQueryContractActivity extends BaseSelectContractActivity {

    public QueryContractSubscription getSubscription() {
        return getSubscription4();
    }

    /**
     * Redirect targets that the screen handles itself instead of returning the contract to the
     * caller; none by default.
     */
    public boolean isRedirectTargetSupported(RedirectTarget redirectTarget) {
        return false;
    }

    @Override
    public boolean isRedirectSupported(RedirectTarget redirectTo) {
        return isRedirectTargetSupported(redirectTo);
    }

    /**
     * The results without the security types that the opening intent filters out.
     */
    public <T> List<T> filterContracts(List<T> contracts) {
        return filterBySecType(contracts);
    }

    public abstract String subscriptionName();

    @Override
    public String getSubscriptionName() {
        return subscriptionName();
    }
}
