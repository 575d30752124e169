/*
 * Turns a server reply to a contracts request into StrikeRow objects and reports them to a
 * ContractsLoadCallback. onResponse checks the success flag first and only then hands the message
 * to parseContracts, which reads the embedded JSON text. Each reply leads to one listener call.
 * onError follows a failed flag, empty JSON or a parse failure. Otherwise onLoaded receives the
 * currency and the rows in array order.
 */
package app.optionchain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.DataCallback;
import app.fix.AlertMessage;
import app.fix.Message2;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;
import utils.CommonUtils2;

public class ContractsHandler implements DataCallback {

    public final ContractsLoadCallback listener;

    public ContractsHandler(ContractsLoadCallback listener) {
        this.listener = listener;
    }

    /**
     * A missing success flag counts as success. Only a flag that is present and false sends the
     * message text to onError.
     */
    @Override
    public void onResponse(AlertMessage alertMessage) {
        Message2 message = alertMessage.getMessage();

        if (AlertFieldIds.successFlag.isPresent(message) && !AlertFieldIds.successFlag.isTrue(message)) {
            listener.onError(AlertFieldIds.messageText.get(message));
        } else {
            parseContracts(message);
        }
    }

    public final void parseContracts(Message2 message) {
        String json = AlertFieldIds.jsonData.get(message);

        if (StringUtils.isNotEmpty(json)) {
            try {
                JSONObject data = new JSONObject(json);
                // optString yields an empty string when the key is absent, so underlying may be
                // empty but is not null.
                String underlying = data.optString("currency");

                List contracts = new ArrayList();

                // getJSONArray throws when contracts is absent or not an array, which ends in the
                // generic loading error. Each array entry must likewise be an object.
                JSONArray contractsArray = data.getJSONArray("contracts");

                for (int i = 0; i < contractsArray.length(); i++) {
                    JSONObject strikeRaw = contractsArray.getJSONObject(i);

                    String strike = strikeRaw.optString("strike");
                    String call = strikeRaw.optString("call");
                    String put = strikeRaw.optString("put");

                    // Missing strike, call or put keys become empty strings, e.g. an entry with
                    // only strike 10 gives StrikeRow("10", "", "").
                    StrikeRow contract = new StrikeRow(strike, call, put);
                    contracts.add(contract);
                }

                listener.onLoaded(underlying, contracts);
            } catch (JSONException e) {
                CommonUtils2.logErrorWithCause("contracts json parse error: " + e, e);

                listener.onError("contracts loading error");
            }
        } else {
            CommonUtils2.logError("no json in response");
            listener.onError("empty data");
        }
    }
}
