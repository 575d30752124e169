package orders;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

import closeparams.CloseAllPositionsParams;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

/**
 * A request of the close-all-positions screen: a preview of the closing orders (optionally with
 * the cost report) or their submit. Nothing in the code gives this message, so its type ("CP"),
 * the action codes (P preview, C preview with cost, S submit) and the JSON keys of the params were
 * chosen here; the stand-in server uses the same.
 */
public class AlertEvent extends FixMessage {
    public static final String MESSAGE_TYPE = "CP";

    private final CloseAllPositionsParams params;

    public AlertEvent(String action, CloseAllPositionsParams params) {
        super(MESSAGE_TYPE);
        this.params = params;
        addField(AlertFieldIds.requestType.of(action));
        addField(AlertFieldIds.JSON_PAYLOAD.of(toJson(params).toString()));
    }

    public static AlertEvent createPreviewRequest(CloseAllPositionsParams params) {
        return new AlertEvent("P", params);
    }

    public static AlertEvent createPreviewWithCostRequest(CloseAllPositionsParams params) {
        return new AlertEvent("C", params);
    }

    /** Submits the orders of a previewed request. */
    public static AlertEvent createSubmitRequest(AlertEvent preview) {
        return new AlertEvent("S", preview.params);
    }

    private static JSONObject toJson(CloseAllPositionsParams p) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("amountPercent", p.getAmountPercent());
            json.putOpt("secType", p.getSecType());
            json.putOpt("positionsFilter", p.getPositionsFilter());
            json.putOpt("orderType", p.getOrderType());
            json.putOpt("relativeOffset", p.getRelativeOffset());
            json.putOpt("relativeReplacementType", p.getRelativeReplacementType());
            json.putOpt("timeInForce", p.getTimeInForce());
            json.putOpt("limitPriceType", p.getLimitPriceType());
            json.putOpt("limitOffset", p.getLimitOffset());
            json.putOpt("orderTime", p.getOrderTime());
            json.putOpt("cancelTime", p.getCancelTime());
        } catch (JSONException e) {
            CommonUtils2.logError("AlertEvent: params not written: " + e.getMessage());
        }
        return json;
    }
}
