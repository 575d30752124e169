/*
 * Turns a server reply to an expirations request into exchange names, ExpirationData items and the
 * current selections, then reports them to an ExpirationsLoadCallback. onResponse screens out
 * replies whose success flag is present and false. parseExpirations reads the embedded JSON, which
 * must hold exchanges, current_exchange, expirations and current_expiration. Each reply ends in
 * one listener call. onLoaded is called only when the current expiration id matches a parsed item,
 * and onError is called otherwise.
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

public class ExpirationsHandler implements DataCallback {

    public final ExpirationsLoadCallback listener;

    public ExpirationsHandler(ExpirationsLoadCallback listener) {
        this.listener = listener;
    }

    /**
     * A reply without a success flag is treated as successful.
     */
    @Override
    public void onResponse(AlertMessage alertMessage) {
        Message2 message = alertMessage.getMessage();

        if (AlertFieldIds.successFlag.isPresent(message) && !AlertFieldIds.successFlag.isTrue(message)) {
            listener.onError(AlertFieldIds.messageText.get(message));
        } else {
            parseExpirations(message);
        }
    }

    public final void parseExpirations(Message2 message) {
        String json = AlertFieldIds.jsonData.get(message);

        if (StringUtils.isNotEmpty(json)) {
            try {
                JSONObject data = new JSONObject(json);

                List exchanges = new ArrayList();
                // Missing exchanges, current_exchange, expirations or current_expiration keys
                // throw JSONException and end in the generic loading error. Missing keys inside an
                // expiration item fall back to empty strings or false instead.
                JSONArray exchangesArray = data.getJSONArray("exchanges");
                for (int i = 0; i < exchangesArray.length(); i++) {
                    String exchange = exchangesArray.optString(i);
                    exchanges.add(exchange);
                }

                String currentExchange = data.getString("current_exchange");

                List expirations = new ArrayList();

                JSONArray expirationsArray = data.getJSONArray("expirations");

                // Only adjacent repeats are dropped: ids A, A, B, A keep A, B, A. The first item
                // of each run supplies the date and flags.
                String prevId = null;
                for (int i = 0; i < expirationsArray.length(); i++) {
                    JSONObject data2 = expirationsArray.getJSONObject(i);

                    String id = data2.optString("id");

                    // skip an item repeating the previous id
                    if (StringUtils.isEqual(prevId, id)) {
                        continue;
                    } else {
                        prevId = id;
                    }

                    String date = data2.optString("date");
                    // optBoolean gives false when regular is absent.
                    boolean isRegular = data2.optBoolean("regular");
                    String tradingClass = data2.optString("trading_class");

                    ExpirationData expiration = new ExpirationData(id, date, isRegular, tradingClass);

                    expirations.add(expiration);
                }

                String currentExpirationId = data.getString("current_expiration");

                // Matching runs over the deduplicated list, so the first item whose id equals
                // current_expiration is picked.
                ExpirationData currentExpiration = (ExpirationData) expirations.stream()
                        .filter(i -> matchesExpiration(currentExpirationId, (ExpirationData) i)).findFirst().orElse(null);

                // An unmatched id is reported as an error and onLoaded is skipped, so listeners
                // never receive a null current expiration.
                if (currentExpiration == null) {
                    CommonUtils2.logError("current expiration was not found");

                    listener.onError("current expiration was not found");
                    return;
                }

                listener.onLoaded(exchanges, currentExchange, expirations, currentExpiration);
            } catch (JSONException e) {
                CommonUtils2.logErrorWithCause("expirations json parse error: " + e, e);

                listener.onError("expirations loading error");
            }
        } else {
            CommonUtils2.logError("no json in response");
            listener.onError("empty data");
        }
    }

    /**
     * idToFind must be non-null, and the comparison is exact and case-sensitive.
     */
    public static boolean matchesExpiration(String idToFind, ExpirationData s) {
        return idToFind.equals(s.getId());
    }

}
