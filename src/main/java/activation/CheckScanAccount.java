package activation;

import org.json.JSONObject;

/**
 * An account that checks may be deposited to, as the device report returns it:
 * {"id", "title", "currency"}.
 */
public class CheckScanAccount {
    public final String id;
    public final String title;
    public final String currency;

    public CheckScanAccount(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
        currency = json.optString("currency");
    }

    @Override
    public String toString() {
        return "CheckScanAccount[" + id + " " + title + " " + currency + "]";
    }
}
