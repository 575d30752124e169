/*
 * Parses the "preview" object of a preview JSON payload into an optional header, an optional
 * crypto clarification and caption/value rows. parse is the entry point. It returns null, after
 * logging, when "preview" or its "rows" array is missing. A single bad row is logged and skipped,
 * so the other rows are still kept.
 */
package order.state;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

public class OrderData {

    public final String header;
    public final String cryptoClarification;
    public final ArrayList rows;

    public OrderData(JSONObject previewObj) throws JSONException {
        // The null fallback keeps missing keys as null, so callers can test for presence.
        header = previewObj.optString("header", null);
        cryptoClarification = previewObj.optString("crypto_order_clarification", null);

        JSONArray rowsArray = previewObj.getJSONArray("rows");
        int rowsSize = rowsArray.length();
        rows = new ArrayList<>(rowsSize);
        for (int i = 0; i < rowsSize; i++) {
            // optJSONObject yields null for any element that is not an object, so JSON nulls and
            // scalars both take the skip branch; e.g. rows [{"caption":"a","value":"1"}, 5] keeps
            // one row.
            final JSONObject rowObj = rowsArray.optJSONObject(i);
            if (rowObj == null || rowObj == JSONObject.NULL) {
                CommonUtils2.logError(
                        "Item at position = " + i + " in rows array of OrderData is null. It is skipped."
                );
                continue;
            }
            try {
                rows.add(new OrderDataRow(rowObj));
            } catch (JSONException e) {
                CommonUtils2.logErrorWithCause(
                        "Could not parse item at position = " + i + " in rows array of OrderData. It is skipped.",
                        e
                );
            }
        }
    }

    public static OrderData parse(JSONObject data) {
        try {
            JSONObject previewObj = data.getJSONObject("preview");
            return new OrderData(previewObj);
        } catch (JSONException e) {
            CommonUtils2
                    .logWithFlag("Could not parse OrderData from OrderPreviewMessageResponse. message =  " + e.getMessage(),
                                 true);
            return null;
        }
    }

    public String getHeader() {
        return header;
    }

    public String getCryptoClarification() {
        return cryptoClarification;
    }

    public List getRows() {
        return rows;
    }

    public static class OrderDataRow {
        public final String caption;
        public final String iconTooltip;
        public final String value;

        /**
         * caption and value are required and throw when absent. iconTooltip uses optString, so a
         * missing tooltip becomes an empty string rather than null.
         */
        public OrderDataRow(JSONObject item) throws JSONException {
            caption = item.getString("caption");
            value = item.getString("value");
            iconTooltip = item.optString("icon_tooltip");
        }

        public String getCaption() {
            return caption;
        }

        public String getIconTooltip() {
            return iconTooltip;
        }

        public String getValue() {
            return value;
        }
    }
}
