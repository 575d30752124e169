/*
 * Turns a quote-details JSON message into a fixed sequence of callbacks that subclasses override;
 * every hook is empty by default. parseData reads the "data" object and reports, in order, the
 * title, the config-page flag, the left buttons, the right buttons and finally the quote details.
 * Separate hooks tell a missing button array from an empty one. The key methods can be overridden
 * to read other keys. Quote details carry a FlagSet that starts from defaultRequest and adds a
 * flag for each listed field id that WebAppColumnsDescriptorWrapper knows.
 */
package quotes.details;

import column.WebAppColumnsDescriptorWrapper;

import app.logging.Logger;
import app.logging.StringUtils;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.JsonUtils;
import utils.PrefixedLogger2;

public abstract class QuoteDetailsHandler {
    public final Logger log = new PrefixedLogger2(QuoteDetailsHandler.class.getSimpleName());

    /**
     * Base set of flags; every quote-details request starts from a new FlagSet built from it.
     */
    public static final FlagSet defaultRequest = new FlagSet(
            MarketDataField.tag14,
            MarketDataField.tag18,
            MarketDataField.tag0,
            MarketDataField.tag1,
            MarketDataField.tag2,
            MarketDataField.tag478,
            MarketDataField.tag19
    );

    /**
     * "Missing" means the key is absent or its value is not an array; "empty" means an array of
     * length zero.
     */
    public void onLeftMissing() {
    }

    public void onRightMissing() {
    }

    public void onLeftEmpty() {
    }

    public void onRightEmpty() {
    }

    public void onQuoteDetails(String conidEx, String assetClass, FlagSet flagSet) {
    }

    public void onLeftButton(String actionCode, String txt, String icn) {
    }

    public void onRightButton(String actionCode, String txt, String icn) {
    }

    public void onRightStart() {
    }

    public void onConfigPage(Boolean configPage) {
    }

    public void onTitle(String title) {
    }

    public String detailsKey() {
        return "quote_details";
    }

    public String titleKey() {
        return "title";
    }

    public String rightKey() {
        return "right";
    }

    public String leftKey() {
        return "left";
    }

    /**
     * A JSON error in one section stops only the rest of that section; later sections are still
     * parsed.
     */
    public void parseData(JSONObject jObject) {
        JSONObject data = jObject.optJSONObject("data");
        if (data != null) {
            String title = JsonUtils.optStringOrNull(data, titleKey());
            JSONArray right = data.optJSONArray(rightKey());
            JSONArray left = data.optJSONArray(leftKey());
            JSONObject quoteDetails = data.optJSONObject(detailsKey());
            // Absent or non-boolean values give false, so onConfigPage never receives null.
            Boolean configPage = data.optBoolean("config_page", false);

            // The title may be null when absent; it and the config flag are reported before any
            // button.
            onTitle(title);
            onConfigPage(configPage);

            if (left != null) {
                if (left.length() > 0) {
                    try {
                        // Elements are read with getJSONObject, so a non-object element throws and
                        // skips the remaining left buttons.
                        for (int i = 0; i < left.length(); i++) {
                            JSONObject element = left.getJSONObject(i);
                            String action_code = element.optString("COD");
                            String txt = element.optString("TXT");
                            String icn = element.optString("ICN");
                            // An element without a "COD" value is logged and skipped; text and
                            // icon may be empty strings.
                            if (StringUtils.isNotEmpty(action_code)) {
                                onLeftButton(action_code, txt, icn);
                            } else {
                                log.warn(".run onLeftButton was not called. Action code is missed");
                            }
                        }
                    } catch (JSONException e) {
                        log.warn(".run. JSON exception while processing left:" + e.getMessage());
                    }
                } else {
                    onLeftEmpty();
                }
            } else {
                onLeftMissing();
            }

            if (right != null) {
                if (right.length() > 0) {
                    // Called once before the first right button, and only when the array is
                    // non-empty.
                    onRightStart();
                    try {
                        for (int i = 0; i < right.length(); i++) {
                            JSONObject element = right.getJSONObject(i);
                            String action_code = element.optString("COD");
                            String txt = element.optString("TXT");
                            String icn = element.optString("ICN");
                            if (StringUtils.isNotEmpty(action_code)) {
                                onRightButton(action_code, txt, icn);
                            } else {
                                log.warn(".run onRightButton was not called. Action code is missed");
                            }
                        }
                    } catch (JSONException e) {
                        log.warn(".run. JSON exception while processing right:" + e.getMessage());
                    }
                } else {
                    onRightEmpty();
                }
            } else {
                onRightMissing();
            }

            if (quoteDetails != null) {
                try {
                    // conidEx and secType are required: if either is missing, getString throws and
                    // onQuoteDetails is not called at all.
                    String conidEx = quoteDetails.getString("conidEx");
                    String assetClass = quoteDetails.getString("secType");
                    JSONArray fields = quoteDetails.optJSONArray("fields");
                    FlagSet fs = new FlagSet(defaultRequest);
                    // Example: fields ["a", "b"], where only "a" has a column descriptor, gives
                    // the default flags plus the flag for "a" and logs a warning for "b".
                    if ((fields != null) && (fields.length() > 0)) {
                        for (int i = 0; i < fields.length(); i++) {
                            String fieldID = fields.getString(i);
                            WebAppColumnsDescriptorWrapper.ColumnDescriptor columnDescriptor = WebAppColumnsDescriptorWrapper.findById(fieldID);
                            if (columnDescriptor != null) {
                                fs.addFlag(columnDescriptor.getFlag());
                            } else {
                                log.warn(".run. field with id " + fieldID + " will not be requested from iServer. It was not found in columns.json");
                            }
                        }
                    }
                    onQuoteDetails(conidEx, assetClass, fs);
                } catch (JSONException e) {
                    log.warn(".run. JSON exception while processing quote_details: " + e.getMessage());
                }
            }
        } else {
            // The whole message is logged, and no hook runs.
            log.warn("run. data object not found in JSON " + jObject);
        }
    }
}
