package atws.activity.contractdetails2;

import android.app.Activity;

import atws.shared.persistent.CdSectionWrapperId;

import app.contracts.SecurityType;

import utils.CommonUtils2;

/**
 * Subscribes the contract-details section whose id is CdSectionWrapperId.COMBO_MARGIN. Binding an
 * activity looks up the matching wrapper in ContractDetailsActivity2. The subscription is ready
 * only when a wrapper was found and the security type is known. Subscribing first attaches the
 * wrapper to the registry and then subscribes the record.
 */
public class ContractDetailsSectionSubscription extends BaseCdSectionSubscription {
    public ContractDetailsSectionSubscription(Activity activity) {
        super(activity, CdSectionWrapperId.COMBO_MARGIN.getId());
    }

    @Override
    public void bindActivity(Activity activity) {
        attachWrapper((ContractDetailsActivity2) activity);
    }

    @Override
    public boolean isReadyToSubscribe() {
        return getWrapper() != null && !SecurityType.isNullOrUnknown(getDetailsData());
    }

    @Override
    public void onSubscribe() {
        // The wrapper is attached to the registry before the record subscription starts.
        getWrapperRegistry().attach(getWrapper());
        super.subscribeRecord(false);
    }

    @Override
    public void attachWrapper(ContractDetailsActivity2 activity) {
        BaseCdSectionWrapper wrapper = findWrapper(activity);
        // If no wrapper matches, the activity is finished and an error is logged. The null wrapper
        // is still stored, so isReadyToSubscribe stays false.
        if (wrapper == null) {
            activity.finish();
            CommonUtils2.logError("No section wrapper for section subscription, id=" + getSectionId());
        }
        setWrapper(wrapper);
    }
}
