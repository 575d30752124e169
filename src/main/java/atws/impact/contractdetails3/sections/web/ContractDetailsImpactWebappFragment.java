/*
 * Generic web section that uses UnsupportedContractDetailsSubscription. An account change
 * resubscribes the existing subscription, or logs a warning if there is none.
 */
package atws.impact.contractdetails3.sections.web;

import account.Account;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import app.contractdetails.subscription.UnsupportedContractDetailsSubscription;

public class ContractDetailsImpactWebappFragment extends ContractDetailsWebappFragment<UnsupportedContractDetailsSubscription> {

  @Override
  public void onAccountChanged(Account newAcct) {
    UnsupportedContractDetailsSubscription currentSubscription =  getSubscription();
    if (currentSubscription != null) {
      currentSubscription.resubscribe();
    } else {
      getLog().warn(".onAccountChanged can't resubscribe. Subscription was not found");
    }
  }

  @Override
  public UnsupportedContractDetailsSubscription createSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
    // Every instance of this fragment gets this one subscription type, regardless of the params
    // passed.
    return new UnsupportedContractDetailsSubscription(key, params);
  }

  @Override
  public String getFragmentName() {
    return "ContractDetailsImpactWebappFragment";
  }
}
