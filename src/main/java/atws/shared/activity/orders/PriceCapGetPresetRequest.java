/*
 * Builds a "get_preset" JSON request for the primary price-cap field of one order side, with an
 * optional product id. The JSON is encoded through the PAYLOAD field and set as the request body.
 */
package atws.shared.activity.orders;

import app.logging.StringUtils;

import app.xml.tags.AlertFieldIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceCapGetPresetRequest extends ApBaseRequest {
    public PriceCapGetPresetRequest(int productId, char action) throws JSONException {
        addNewId();

        JSONObject root = new JSONObject();
        root.put("action", "get_preset");

        JSONObject data = new JSONObject();
        data.put("order_side", String.valueOf(action));

        // product_id is left out when the id is unset.
        if (!StringUtils.isUnset(productId)) {
            data.put("product_id", productId);
        }

        data.put("group_id", "primary");

        final JSONArray fieldsArray = new JSONArray();
        // Asks for the one price_cap_primary field, which is the field the reply parser reads.
        fieldsArray.put("price_cap_primary");
        data.put("fields", fieldsArray);

        root.put("data", data);
        setRequestBody(AlertFieldIds.PAYLOAD.encode(root.toString()));
    }
}
