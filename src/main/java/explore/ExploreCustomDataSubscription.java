/*
 * Handles custom data that the web app sends: when the event equals the TOP_ESG dialect's action
 * name and a web view is attached, it reads the industry from the payload's "data" object and
 * sends an explore request through Control, with a JSON command bound to this subscription and the
 * request id so the reply can be routed back. Every event, matched or not, then goes on to the
 * base class handling.
 */
package explore;

import atws.impact.explore.ExploreTopDialects;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;
import control.Control;
import app.explore.ExploreJSONCommand;
import app.explore.ExploreRequest;
import webapp.BaseWebAppSubscription;
import app.webapp.WebAppHost;

import org.json.JSONException;
import org.json.JSONObject;

public class ExploreCustomDataSubscription extends BaseWebAppSubscription implements WebAppHost {

	public ExploreCustomDataSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
		super(key, params);
	}

	@Override
	public String preProcessCustomSentData(JSONObject o, String events) {
		ExploreTopDialects dialect = ExploreTopDialects.TOP_ESG;
		if (dialect.actionName().equals(events)) {
			if (getWebAppView() != null) {
				try {
					// A missing "data" object throws and is logged below; a missing "industry"
					// gives an empty query instead.
					String query = o.getJSONObject("data").optString("industry");
					ExploreRequest exploreReq = new ExploreRequest(query, dialect);
					Control.getInstance().sendMessage(exploreReq, new ExploreJSONCommand(this, exploreReq.getId(), dialect));
				} catch (JSONException e) {
					getLogger().err(".preProcessCustomSentData() action " + events + " was not processed due JSON exception: " + e.getMessage());
				}
			} else {
				getLogger().err(".preProcessCustomSentData() action " + events + " was not processed due consumer is not available");
			}
		}
		// Called after the explore branch, so a matched event still reaches the base handling.
		return super.preProcessCustomSentData(o, events);
	}
}
