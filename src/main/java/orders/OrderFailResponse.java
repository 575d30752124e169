/*
 * Builds an order rejection result from the fields of an alert message: the order id, a warning,
 * an optional JSON payload and a list of caption and action options. Both JSON fields are parsed
 * once in the constructor. A parse failure is logged and leaves payload null or options empty
 * instead of throwing. The AlertMessage constructor unwraps its message and delegates to the
 * Message2 constructor.
 */
package orders;

import app.fix.AlertMessage;
import app.fix.Message2;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;
import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderFailResponse {
    public static class RejectOption {
        public final String caption;

        public final String action;

        /**
         * Throws JSONException when either key is missing, which the enclosing constructor catches
         * and logs.
         */
        public RejectOption(JSONObject op) throws JSONException {
            caption = op.getString("caption");
            action = op.getString("action");
        }

        public String getAction() {
            return action;
        }

        public String getCaption() {
            return caption;
        }
    }

    public final String orderId;

    public final String warning;

    public JSONObject payload;

    /**
     * Starts as the immutable empty list, so callers get an empty list rather than null when the
     * message has no options or they fail to parse.
     */
    public List<RejectOption> options = Collections.emptyList();

    public OrderFailResponse(AlertMessage alertMessage) {
        this(alertMessage.getMessage());
    }

    public OrderFailResponse(Message2 msg) {
        orderId = AlertFieldIds.ID.getString(msg);
        warning = AlertFieldIds.WARNING.getValue(msg);

        String payloadStr = AlertFieldIds.CQE_JSON_PAYLOAD.getValue(msg);
        // Payload stays null when the field is empty or is not valid JSON.
        if (StringUtils.isNotEmpty(payloadStr)) {
            try {
                payload = new JSONObject(payloadStr);
            } catch (JSONException e) {
                CommonUtils2.logError("OrderFailResponse can't parse CQE_JSON_PAYLOAD from string: " + payloadStr);
            }
        }


        String optionsStr = AlertFieldIds.ORDER_REJECT_OPTIONS.getValue(msg);
        if (StringUtils.isNotEmpty(optionsStr)) {
            try {
                // Options are collected into a fresh list and assigned only at the end, so one bad
                // entry leaves options empty instead of partly filled.
                List<RejectOption> newList = new ArrayList<>();
                JSONObject jsObject = new JSONObject(optionsStr);
                JSONArray jsArray = jsObject.getJSONArray("options");
                for (int i = 0; i < jsArray.length(); i++) {
                    JSONObject jsOption = jsArray.getJSONObject(i);
                    newList.add(new RejectOption(jsOption));
                }
                options = newList;
            } catch (JSONException e) {
                CommonUtils2.logError("OrderFailResponse can't parse ORDER_REJECT_OPTIONS JSON from string: " + optionsStr);
            }
        }
    }

    public JSONObject getPayload() {
        return payload;
    }

    public String getWarning() {
        return warning;
    }

    public List<RejectOption> getOptions() {
        return options;
    }

    public String getOrderId() {
        return orderId;
    }
}
