/*
 * Calendar web section built on the generic contract details web fragment. It supplies a
 * subscription subclass whose URL logic is an AppendParamUrlLogic. An account change resubscribes
 * the current subscription, or only logs a warning when none exists yet.
 */
package atws.impact.contractdetails3.sections.web;

import account.Account;

import atws.activity.contractdetails.AppendParamUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import app.contractdetails.subscription.ContractDetailsSubscription;

public class ContractDetailsCalendarFragment extends ContractDetailsWebappFragment<ContractDetailsCalendarFragment.CalendarSubscription> {

  @Override
  public void onAccountChanged(Account newAcct) {
    CalendarSubscription currentSubscription =  getSubscription();
    if (currentSubscription != null) {
      currentSubscription.resubscribe();
    } else {
      getLog().warn(".onAccountChanged can't resubscribe. Subscription was not found");
    }
  }

  @Override
  public CalendarSubscription createSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
    return new CalendarSubscription(key, params);
  }

  /**
   * Subscription type for the calendar section; it differs from its parent only in its name and
   * URL logic.
   */
  public static class CalendarSubscription extends ContractDetailsSubscription {

    public CalendarSubscription(BaseSubscription.SubscriptionKey key, WebAppParams webAppParams) {
      super(key, webAppParams);
    }

    @Override
    public String getSubscriptionName() {
      return "ContractDetails3CalendarSubscription";
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
      // Builds the URL logic from the inherited initData together with this subscription.
      return new AppendParamUrlLogic(initData, this);
    }
  }

  @Override
  public String getFragmentName() {
    return "ContractDetailsCalendarFragment";
  }
}
