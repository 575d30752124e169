/*
 * Builds cash account lines from the "data" array of a preview JSON object; each line has a label,
 * string values from "V" and an optional style. parse wraps the constructor and turns any
 * JSONException into a logged null.
 */
package order.state;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

public class CashAccountData {

    public final List accounts;

    public CashAccountData(JSONArray jsonArray) throws JSONException {
        accounts = new ArrayList<>();

        int count = jsonArray.length();
        for (int i = 0; i < count; i++) {
            // JSON nulls are skipped silently. An entry that is not an object throws from
            // getJSONObject outside the inner try, which aborts the whole constructor, so parse
            // returns null.
            if (!jsonArray.isNull(i)) {
                JSONObject lineObj = jsonArray.getJSONObject(i);
                // A line missing "L" or "V" is logged and dropped, and the remaining lines still
                // load.
                try {
                    accounts.add(new CashAccount(lineObj));
                } catch (JSONException e) {
                    CommonUtils2.logErrorWithCause("Could not parse Cash account OrderPreviewMessageResponse line: " + e, e);
                }
            }
        }
    }

    public static CashAccountData parse(JSONObject data) {
        try {
            JSONArray jsonArray = data.getJSONArray("data");
            return new CashAccountData(jsonArray);
        } catch (JSONException e) {
            CommonUtils2.logWithFlag("Could not parse AccountData from OrderPreviewMessageResponse. It belongs to cash account. message = " + e.getMessage(), true);
            return null;
        }
    }

    public List getAccounts() {
        return accounts;
    }

    public static class CashAccount {

        public final String label;
        public final List values;
        public final String style;

        public CashAccount(JSONObject lineObj) throws JSONException {
            values = new ArrayList();
            label = lineObj.getString("L");
            JSONArray valuesArray = lineObj.getJSONArray("V");
            for (int i = 0, count = valuesArray.length(); i < count; i++) {
                values.add(valuesArray.getString(i));
            }
            // An absent "style" leaves null, not an empty string.
            style = lineObj.has("style") ? lineObj.getString("style") : null;
        }

        public String getLabel() {
            return label;
        }

        public String getStyle() {
            return style;
        }

        public List getValues() {
            return values;
        }
    }
}
