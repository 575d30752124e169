/*
 * Connects one contract-details section's wrapper to the shared record subscription through a
 * registry object. Binding an activity looks up the wrapper by section id on the host and attaches
 * it to the registry. Unbinding clears the registry's listener and drops the wrapper. Subscribing
 * and unsubscribing pass the same registry to the record. A records update is sent through Control
 * only when the call is not forced and the record call returns true. Every activity passed in must
 * be a ContractDetailsActivity2, because each entry point casts to it.
 */
package atws.activity.contractdetails2;

import app.contracts.SecurityType;

import records.OrderDraft;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;

import control.Control;
import control.Record;

import utils.CommonUtils2;

public class BaseCdSectionSubscription extends BaseSubscription {
    public BaseCdSectionWrapper sectionWrapper;
    public SecurityType detailsData;
    public final String sectionId;

    public OrderDraft wrapperRegistry = new OrderDraft();
    public Record record;

    public BaseCdSectionSubscription(Activity activity, String sectionId) {
        super(activity);
        // The record comes from the host activity at construction, so every later subscribe and
        // unsubscribe works on that one record.
        this.record = ((ContractDetailsActivity2) activity).getRecord();
        this.sectionId = sectionId;
    }

    @Override
    public void bindActivity(Activity activity) {
        attachWrapper((ContractDetailsActivity2) activity);
    }

    public void attachWrapper(ContractDetailsActivity2 activity) {
        BaseCdSectionWrapper sectionWrapper1 = findWrapper(activity);
        // Without a wrapper the section cannot be shown, so the host activity is finished and the
        // section id is logged. The lookup result is still stored and attached below.
        if (sectionWrapper1 == null) {
            activity.finish();

            CommonUtils2.logError("No section wrapper for section subscription, id=" + getSectionId());
        }
        sectionWrapper = sectionWrapper1;
        wrapperRegistry.attach(sectionWrapper1);

    }

    public BaseCdSectionWrapper findWrapper(ContractDetailsActivity2 activity) {
        return activity.getSectionById(getSectionId());
    }

    public final String getSectionId() {
        return sectionId;
    }

    public OrderDraft getWrapperRegistry() {
        return wrapperRegistry;
    }

    public void onStateChanged(boolean on) {
    }

    @Override
    public void unbindActivity(Activity activity) {
        detachWrapper((ContractDetailsActivity2) activity);
    }

    public void detachWrapper(ContractDetailsActivity2 activity) {
        // Only the registry's listener is cleared here. The record subscription itself is released
        // in onUnsubscribe, not on unbind.
        wrapperRegistry.setListener(null);
        sectionWrapper = null;
    }

    @Override
    public void onSubscribe() {
        subscribeRecord(true);
    }

    @Override
    public void onUnsubscribe() {
        unsubscribeRecord(true);
    }

    public void refreshWrapper(BaseCdSectionWrapper wrapper) {
        // Collapsed sections are skipped. An expanded one is re-attached and subscribed with force
        // off, so a true result from the record also sends an update.
        if (wrapper.isExpanded()) {
            wrapperRegistry.attach(wrapper);
            subscribeRecord(false);
        }
    }

    /** Requests the section's data again; with force set even when not subscribed now. */
    public void setResubscribe(boolean force) {
        resubscribe(force);
    }

    public SecurityType getDetailsData() {
        return detailsData;
    }

    public void setDetailsData(SecurityType detailsData) {
        this.detailsData = detailsData;
    }

    public BaseCdSectionWrapper getWrapper() {
        return sectionWrapper;
    }

    public void setWrapper(BaseCdSectionWrapper sectionWrapper) {
        this.sectionWrapper = sectionWrapper;
    }

    public void subscribeRecord(boolean forceSubscribe) {
        // onSubscribe passes true, so it never sends an update from here. refreshWrapper passes
        // false, so an update is sent whenever subscribe returns true.
        if (record.subscribe(wrapperRegistry, true) && !forceSubscribe) {
            Control.getInstance().sendRecordsUpdate(record);
        }
    }

    public void unsubscribeRecord(boolean forceUnsubscribe) {
        // Same rule as subscribeRecord: only an unforced call whose unsubscribe returns true sends
        // an update. onUnsubscribe always forces, so it sends none.
        if (record.unsubscribe(wrapperRegistry, true) && !forceUnsubscribe) {
            Control.getInstance().sendRecordsUpdate(record);
        }
    }

    @Override
    public String loggerName() {
        return "BaseCDSectionSubscription";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + getSectionId();
    }
}
