/*
 * Holds the underlying record for the underlying section and manages its subscription. loadRecord
 * fetches the record by conidEx at most once, and attachRecord subscribes an OrderDraft to it.
 * attachWrapper gives that OrderDraft the section's UnderlyingRecordListener as its listener.
 * Subscribing and unsubscribing send a records update unless the view was destroyed.
 * refreshWrapper subscribes again when the section is expanded, since the listener's filter and
 * field set depend on that state.
 */
package atws.activity.contractdetails2;

import android.app.Activity;

import atws.shared.persistent.CdSectionWrapperId;

import control.Record;

import records.OrderDraft;

import app.logging.StringUtils;

public class UnderlyingSubscription extends BaseCdSectionSubscription {
	public Record record;
	/**
	 * Object subscribed to the record; its listener is the section's UnderlyingRecordListener.
	 */
	public OrderDraft recordListener = new OrderDraft();

	public UnderlyingSubscription(Activity hostActivity) {
		super(hostActivity, CdSectionWrapperId.UNDERLYING.getId());
	}

	@Override
	public void attachWrapper(ContractDetailsActivity2 hostActivity) {
		super.attachWrapper(hostActivity);

		ContractDetailsUnderlyingSection cdU = (ContractDetailsUnderlyingSection) getWrapper();
		recordListener.setListener(cdU.getRecordListener());
		// A record loaded before the wrapper was attached is handed over right away.
		if (record != null) {
			recordListener.setRecord(record);
		}
	}

	@Override
	public void onActivityAttached(Activity hostActivity) {
		attachWrapper((ContractDetailsActivity2) hostActivity);
	}

	@Override
	public void refreshWrapper(BaseCdSectionWrapper cdSW) {
		ContractDetailsUnderlyingSection cd = (ContractDetailsUnderlyingSection) cdSW;
		// Only an expanded section with a loaded record re-wires the listener and subscribes
		// again.
		if (record != null && cd.isExpanded()) {
			recordListener.setListener(cd.getRecordListener());
			attachRecord(false);
		}
	}

	@Override
	public void subscribeRecord(boolean viewDestroyed) {
		super.subscribeRecord(viewDestroyed);
		attachRecord(viewDestroyed);
	}

	@Override
	public void detachWrapper(ContractDetailsActivity2 hostActivity) {
		super.detachWrapper(hostActivity);
		recordListener.setCallback(null);
	}

	@Override
	public void unsubscribeRecord(boolean viewDestroyed) {
		super.unsubscribeRecord(viewDestroyed);
		detachRecord(viewDestroyed);
	}

	public void loadRecord(String conidEx) {
		// An empty conidEx or an already loaded record leaves things unchanged, so the first
		// underlying stays for the subscription's lifetime.
		if (StringUtils.isNotEmpty(conidEx) && record == null) {
			record = control.Control.getInstance().getRecordByConid(conidEx);
			attachRecord(false);
		}
	}

	public final void attachRecord(boolean viewDestroyed) {
		if (record != null) {
			// An update is sent only when subscribing succeeds and the view still exists.
			if (record.subscribe(recordListener, true) && !viewDestroyed) {
				control.Control.getInstance().sendRecordsUpdate(record);
			}
		}
	}

	public Record getRecord() {
		return record;
	}

	public final void detachRecord(boolean viewDestroyed) {
		if (record != null) {
			record.unsubscribe(recordListener, true);
			// No update is sent when unsubscribing because the view was destroyed.
			if (!viewDestroyed) {
				control.Control.getInstance().sendRecordsUpdate(record);
			}
		}
	}

	@Override
	public void onActivityDetached(Activity hostActivity) {
		detachWrapper((ContractDetailsActivity2) hostActivity);
	}

}
