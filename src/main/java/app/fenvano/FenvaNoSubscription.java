/*
 * Ties a REST web app screen to a live market-data record that the page chooses. A "native_header"
 * message is stored and parsed by NativeHeaderHandler into calls on m_quoteDetailsHandler, whose
 * quote callback runs switchRecord to look the record up by conid, swap the subscription and
 * replace m_pendingRequests. m_recordListener reports those flags as the ones to request and
 * forwards record changes to the activity on the UI thread, while onSubscribe and onUnsubscribe
 * attach and detach the current record along with the screen's own subscription.
 */
package app.fenvano;

import control.RecordListener;

import android.app.Activity;

import atws.activity.base.BaseFragmentHost;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import control.ContractProvider;
import control.Control;
import control.Record;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;
import quotes.details.QuoteDetailsHandler;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

import melneno.RestWebAppName;

/**
 * Handle switching underlying record in option analysis screen.
 */
public class FenvaNoSubscription extends RestWebAppSubscription {

	/**
	 * Latest header from the page, kept so bindFragment can replay it to a fragment bound after
	 * the message arrived.
	 */
	public JSONObject m_nativeHeader;
	/**
	 * Null until the first switchRecord; once set it stays set, and onSubscribe and onUnsubscribe
	 * act on it.
	 */
	public Record m_currentRecord;

	public final FlagSet m_pendingRequests = new FlagSet();

	public final QuoteDetailsHandler m_quoteDetailsHandler = new QuoteDetailsHandler() {
		@Override
		public void onQuoteDetails(String conid, String exchange, FlagSet marketdataFlags) {
			switchRecord(conid, exchange, marketdataFlags);
		}

		@Override
		public void onRightButton(String url, String conid, String exchange) {
			openContractUrl(conid, url, exchange);
		}
	};

	public FenvaNoSubscription(BaseSubscription.SubscriptionKey subscrKey, WebAppParams params) {
		super(subscrKey, params);
	}

	@Override
	public String loggerName() {
		return "FenvaNoSubscription";
	}

	@Override
	public RestWebAppUrlLogic createUrlLogic() {
		return new FenvaNoUrlLogic(this, RestWebAppName.OPTION_ANALISYS, getInitData());
	}

	@Override
	public String handleWebAppMessage(JSONObject nativeHeader, String eventName) throws JSONException {
		// Only this event, matched ignoring case, is intercepted; every event still goes on to
		// super.
		if (CommonUtils2.equalsIgnoreCase("native_header", eventName)) {
			m_nativeHeader = nativeHeader;
			new WebDrivenSubscription.NativeHeaderHandler(m_quoteDetailsHandler, m_nativeHeader).process();
		}
		return super.handleWebAppMessage(nativeHeader, eventName);
	}

	@Override
	public void bindFragment(BaseFragmentHost fragment) {
		super.bindFragment(fragment);
		// Checked after super.bindFragment so the header is replayed only when binding left the
		// subscription bound and a header has already arrived.
		if (isBound() && m_nativeHeader != null) {
			m_quoteDetailsHandler.parseData(m_nativeHeader);
		}
	}

	@Override
	public void onUnsubscribe() {
		// Control sends a records update only when unsubscribe returns true; the record is
		// released before super.onUnsubscribe, the reverse of the order in onSubscribe.
		if (m_currentRecord != null && m_currentRecord.unsubscribe(m_recordListener, true)) {
			Control.getInstance().sendRecordsUpdate(m_currentRecord);
		}
		super.onUnsubscribe();
	}

	@Override
	public void onSubscribe() {
		super.onSubscribe();
		if (m_currentRecord != null && m_currentRecord.subscribe(m_recordListener, true)) {
			Control.getInstance().sendRecordsUpdate(m_currentRecord);
		}
	}

	public final synchronized void switchRecord(String conid, String exchange, FlagSet marketdataFlags) {
		Record record = Control.getInstance().getRecordByConid(conid);
		boolean subscribe = false;
		// No current record, or one with a different key (which is unsubscribed first), means
		// taking the new record; the same key falls through to the flag comparison.
		if (m_currentRecord != null) {
			if (!m_currentRecord.getKey().equals(record.getKey())) {
				if (m_currentRecord.unsubscribe(m_recordListener, true)) {
					Control.getInstance().sendRecordsUpdate(m_currentRecord);
				}
				subscribe = true;
			}
		} else {
			subscribe = true;
		}
		if (subscribe) {
			m_currentRecord = record;
			// Cleared before merging, so only the flags requested for the new record are asked for.
			m_pendingRequests.clear();
			m_pendingRequests.merge(marketdataFlags);
		} else if (!MarketDataField.tagsDiffer(m_recordListener.getContractInfo(), marketdataFlags)) {
			// we are switching to record which is alredy subscribed
			return;
		} else {
			// in case we land to record which is already subscribed we still have to subscribe it with a new flags set to make sure we are subscribed to everything
			m_pendingRequests.clear();
			m_pendingRequests.merge(marketdataFlags);
		}

		// Reached for a new record or for the same record with changed flags; subscribing again
		// hands over the replaced m_pendingRequests through getContractInfo.
		if (m_currentRecord.subscribe(m_recordListener, true)) {
			Control.getInstance().sendRecordsUpdate(m_currentRecord);
		}
	}

	public final ContractProvider m_recordListener = new ContractProvider() {
		@Override
		public void onRecordChanged(Record rec) {
			runOnUiThread(() -> notifyActivity(rec));
		}

		@Override
		public FlagSet getContractInfo() {
			// Returns the field itself, so switchRecord's clear and merge change what this
			// listener reports.
			return m_pendingRequests;
		}

		private void notifyActivity(Record rec) {
			Activity activity = getActivity();
			if (activity instanceof RecordListener) {
				((RecordListener) activity).updateFromRecord(rec);
			}
		}
	};

	public static class FenvaNoUrlLogic extends RestWebAppInitDataLogic {

		public FenvaNoUrlLogic(WebDrivenHost host, RestWebAppName restWebAppName, WebAppParams initData) {
			super(host, restWebAppName, initData);
		}

		@Override
		public boolean addAccountParam() {
			return false;
		}

		@Override
		public boolean addThemeParam() {
			return false;
		}

		@Override
		public boolean addLocaleParam() {
			return false;
		}

		@Override
		public Integer getContractId() {
			// Null when no init data was given; otherwise the conid from it.
			WebAppParams initData = m_initData;
			return initData != null ? initData.getConid() : null;
		}
	}
}
