/*
 * Drives the presets web page: it names the page and command type, builds a PresetsCommand from
 * the exchange and flag set beforehand, and filters messages coming back from the page.
 * preProcessReceivedData reads each message's "T" tag and "P" object, acting on "BT" messages and
 * dropping "HS" ones before the payload is passed on. Attaching an activity first refreshes the
 * default account manager.
 */
package atws.activity.trades;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.DefaultAccountManager;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import orders.DecisionMakerStore;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.StringUtils;

import utils.CommonUtils2;

import melneno.WebAppHandshake;
import melneno.WebDrivenCommand;

public class TradingSettingsSubscription extends WebDrivenSubscription {

	/**
	 * Read only in createCommand, so setExchange and setOpimEnabled must be called before the
	 * command is built to take effect.
	 */
	public String exchange;
	public boolean opimEnabled;

	public TradingSettingsSubscription(BaseSubscription.SubscriptionKey key) {
		super(key);
	}

	@Override
	public WebDrivenCommand.Type getType() {
		return WebDrivenCommand.Type.PRESETS;
	}

	@Override
	public String preProcessReceivedData(JSONObject crypto) {
		try {
			JSONObject arg = crypto.getJSONObject("P");
			String tag = crypto.getString("T");
			if (CommonUtils2.isLogEnabled()) {
				CommonUtils2.logDebug(String.format("TradingSettingsSubscription.preProcessReceivedData: %s)", crypto));
			}

			// A "BT" message is handled here and still returned as a string; "HS" returns null,
			// and a missing "P" or "T" ends in the catch, also returning null.
			if (CommonUtils2.equalsIgnoreCase(tag, "BT")) {
				handleDecisionMakerResponse(arg);
			} else if (StringUtils.areEqual(tag, "HS")) {
				arg = null;
			}

			if (arg != null)
				return arg.toString();
		} catch (JSONException e) {
			CommonUtils2.logWithFlag(e.getMessage(), true);
		}
		return null;
	}

	@Override
	public String getPageUrl() {
		return "settings.html";
	}

	@Override
	public WebAppHandshake createCommand() {
		// getVersion() fills the constructor's first argument, which PresetsCommand hands on to
		// its superclass.
		return new PresetsCommand(getVersion(), exchange, opimEnabled);
	}

	@Override
	public void addRequestParams(JSONObject root, JSONObject params) throws JSONException {
		super.addRequestParams(root, params);
		root.put("V", getVersion());
	}

	@Override
	public List getNativeBackButtons() {
		return Arrays.asList("NATIVE_BACK");
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	public final void handleDecisionMakerResponse(JSONObject p) {
		JSONObject data = p.optJSONObject("data");
		String action = p.optString("action");
		// The stored default changes only for a "response" action carrying a data object with a
		// non-null new_decision_maker.
		if (data != null && StringUtils.areEqual(action, "response")) {
			String arg = data.optString("new_decision_maker");
			if (StringUtils.isNotNull(arg)) {
				DecisionMakerStore.instance.setDefaultMaker(arg);
			}
		}
	}

	public void setOpimEnabled(boolean opimEnabled) {
		this.opimEnabled = opimEnabled;
	}

	@Override
	public void attachActivity(BaseActivity arg0) {
		DefaultAccountManager.getInstance().withInstance((Consumer<DefaultAccountManager>) DefaultAccountManager::refresh);
		super.attachActivity(arg0);
	}

	@Override
	public String getSubscriptionName() {
		return "TradingSettingsSubscription";
	}
}
