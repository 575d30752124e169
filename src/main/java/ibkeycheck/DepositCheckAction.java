package ibkeycheck;

import AlvoVik.KeyCallbackError;
import AlvoVik.LorvaViaClient;

import app.action.BaseModel;

import depositcheck.DepositCheck;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The reading of a submitted check by the key service: accepted (with the check as deposited) or
 * not (with the reasons).
 */
public class DepositCheckAction {
    private final String depositId;

    public DepositCheckAction(String depositId) {
        this.depositId = depositId;
    }

    public void send(LorvaViaClient api, boolean busy, Consumer<JSONObject> onReply, Consumer<KeyCallbackError> onError) {
        api.scanDeposit(busy, depositId, onReply, onError);
    }

    public Result parse(JSONObject reply) {
        JSONObject check = reply.optJSONObject("check");
        if (reply.optBoolean("accepted") && check != null) {
            return new Result(new DepositCheck(check), null);
        }
        JSONArray json = reply.optJSONArray("reasons");
        String[] reasons = new String[json == null ? 0 : json.length()];
        for (int i = 0; i < reasons.length; i++) {
            reasons[i] = json.optString(i);
        }
        return new Result(null, reasons);
    }

    public static class Result extends BaseModel.ActionResult {
        private final DepositCheck checkDetails;
        private final String[] failureReason;

        public Result(DepositCheck checkDetails, String[] failureReason) {
            this.checkDetails = checkDetails;
            this.failureReason = failureReason;
        }

        public Result(KeyCallbackError error) {
            super(error);
            this.checkDetails = null;
            this.failureReason = null;
        }

        /**
         * The check as deposited, or null when it was not accepted.
         */
        public DepositCheck getCheckDetails() {
            return checkDetails;
        }

        /**
         * Why the check was not accepted.
         */
        public String[] getFailureReason() {
            return failureReason;
        }
    }
}
