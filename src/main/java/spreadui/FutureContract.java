package spreadui;

import java.util.Date;

import org.json.JSONObject;

/**
 * One calendar spread of a futures contract, as the futures spread reply lists it: the spread's
 * contract key (conid and exchange), its two legs' expiry dates and descriptions, and the name the
 * server gives it (null when the legs describe it).
 */
public class FutureContract {
    public final String key;
    public final String spreadName;
    public final Date leftDate;
    public final Date rightDate;
    public final String leftDesc;
    public final String rightDesc;

    /**
     * Reads one entry of the reply; the JSON keys were chosen with the request (see
     * Control.requestFutureSpreads), dates are epoch milliseconds.
     */
    public FutureContract(JSONObject json) {
        key = json.optString("key", null);
        spreadName = json.optString("name", null);
        leftDate = new Date(json.optLong("leftDate"));
        rightDate = new Date(json.optLong("rightDate"));
        leftDesc = json.optString("leftDesc", null);
        rightDesc = json.optString("rightDesc", null);
    }

    public String getKey() {
        return key;
    }

    public String lDesc() {
        return leftDesc;
    }

    public String rDesc() {
        return rightDesc;
    }
}
