/*
 * Subscription for the market data section of a contract details screen. It finds its section
 * wrapper in the activity on attach, and is subscribable only when a wrapper was found and the
 * details data has a known security type. Subscribing attaches the wrapper to the registry and
 * then subscribes the record.
 */
package atws.activity.contractdetails2;

import android.app.Activity;

import atws.shared.persistent.CdSectionWrapperId;

import app.contracts.SecurityType;

import utils.CommonUtils;

public class ContractDetailsDataSubscription extends BaseCdSectionSubscription {
  public ContractDetailsDataSubscription(Activity activity) {
      super(activity, CdSectionWrapperId.MKT_DATA.getId());
    }

  @Override
  public void attachWrapper(ContractDetailsActivity2 activity) {
    BaseCdSectionWrapper wrapper = findWrapper(activity);
    // With no wrapper the screen is closed and the error logged; the null wrapper is still stored,
    // so isSubscribable returns false.
    if (wrapper == null) {
      activity.finish();
      CommonUtils.logError("No section wrapper for section subscription, id=" + getSectionId());
    }
    setWrapper(wrapper);
  }

  @Override
  public void onAttach(Activity activity) {
    attachWrapper((ContractDetailsActivity2) activity);
  }

  @Override
  public boolean isSubscribable() {
    return getWrapper() != null && !SecurityType.isNullOrUnknown(getDetailsData());
  }

  @Override
  public void subscribe() {
    getWrapperRegistry().attach(getWrapper());
    super.subscribeRecord(false);
  }
}
