/*
 * Parses a JSON payload into a compliance result made of a list of comparable entries and three
 * strings: compliance, prompt and error. The constructor reads the "comparables" array into inner
 * Comparable objects, then reads the three strings. Each Comparable copies its string fields and
 * builds a map from integer field ids to values out of its "md_fields" array. getMarketDataField
 * looks up that map by an alert field type's fix id. Empty input and parse failures are only
 * logged, so callers can get an object with an empty list and null strings; parseOrNull returns
 * null for empty input instead.
 */
package orders;

import control.Control;
import app.xml.tags.AlertFieldIds;
import app.logging.StringUtils;
import utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Muni compliance parsed from JSON encoded in OrderRulesResponse (7178) field.
 */
public class MuniCompliance {
    /**
     * Holds one inner Comparable per element of the "comparables" array, in array order; it stays
     * empty when the key is missing or parsing fails before the first element.
     */
    public final List comparables = new ArrayList();
    public String compliance;
    public String prompt;
    public String error;

    /**
     * Never throws on bad JSON: a JSONException is caught and logged, and whatever was already set
     * stays as it is.
     */
    public MuniCompliance(String json) {
        if (StringUtils.isNotEmpty(json)) {
            try {
                final JSONObject jsonObj = new JSONObject(json);
                if (Control.isDebugEnabled())
                    CommonUtils.logDebug("MuniCompliance<> json=" + jsonObj);
                if (jsonObj.has("comparables")) {
                    final JSONArray array = jsonObj.getJSONArray("comparables");
                    for (int i = 0; i < array.length(); i++) {
                        final JSONObject obj = array.getJSONObject(i);
                        // Inside this class, Comparable names the inner class, not
                        // java.lang.Comparable; being non-static, each entry is tied to this
                        // MuniCompliance instance.
                        comparables.add(new Comparable(obj));
                    }
                }
                // These assignments run only after every comparable has parsed, so a failure in
                // the array leaves all three strings null; a missing key gives "" rather than
                // null, since that is what org.json optString returns.
                compliance = jsonObj.optString("compliance");
                prompt = jsonObj.optString("prompt");
                error = jsonObj.optString("error");
            } catch (JSONException e) {
                // Only JSONException is caught here, so the list may already hold the entries
                // parsed before the failure.
                CommonUtils.logError("Could not parse json payload (7178) from OrderRulesResponse message.");
            }
        } else {
            CommonUtils.logError("JSON payload (7178) in OrderRulesResponse message is null. Cannot create Muni Compliance.");
        }
    }

    /**
     * @return MuniCompliance, or null if the json is empty.
     */
    public static MuniCompliance parseOrNull(String json) {
        // Checks emptiness first so the constructor's error log is skipped and callers can test
        // for null rather than an object with null strings.
        return StringUtils.isEmpty(json) ? null : new MuniCompliance(json);
    }

    public List getComparables() {
        return comparables;
    }

    public String getCompliance() {
        return compliance;
    }

    public String getError() {
        return error;
    }

    public String getPrompt() {
        return prompt;
    }

    public class Comparable {

        public final String conidEx;
        public final String last;
        public final String lastTradeDate;
        public final String lastYield;
        public final String price;
        public final String size;
        public final String yieldValue;
        /**
         * Keys are Integer fix ids boxed from optInt and values are strings; getMarketDataField
         * reads from it.
         */
        public final HashMap mdFields = new HashMap();

        public Comparable(JSONObject obj) throws JSONException {
            conidEx = obj.optString("conidEx");
            last = obj.optString("last");
            lastTradeDate = obj.optString("last_trade_date");
            lastYield = obj.optString("last_yield");
            price = obj.optString("price");
            size = obj.optString("size");
            yieldValue = obj.optString("yield");

            if (obj.has("md_fields")) {
                final JSONArray mdFieldsArray = obj.getJSONArray("md_fields");
                for (int i = 0; i < mdFieldsArray.length(); i++) {
                    final JSONObject fieldObj = mdFieldsArray.getJSONObject(i);
                    // optInt yields 0 when "fix" is missing or not numeric, so such entries share
                    // key 0; on a repeated key the later array element overwrites the earlier one.
                    final int fix = fieldObj.optInt("fix");
                    final String value = fieldObj.optString("value");
                    mdFields.put(fix, value);
                }
            }
        }

        public String getConidEx() {
            return conidEx;
        }

        public String getLast() {
            return last;
        }

        public String getLastTradeDate() {
            return lastTradeDate;
        }

        public String getLastYield() {
            return lastYield;
        }

        /**
         * Returns null for a null type and also when the payload had no md_fields entry with that
         * fix id.
         */
        public String getMarketDataField(AlertFieldIds.AlertFieldType alertFieldType) {
            if (alertFieldType == null)
                return null;
            final int fix = alertFieldType.getFixId();
            // The int fix id is boxed to Integer, matching the boxed keys stored by the
            // constructor.
            return (String) mdFields.get(fix);
        }

        public String getPrice() {
            return price;
        }

        public String getSize() {
            return size;
        }

        public String getYield() {
            return yieldValue;
        }
    }
}
