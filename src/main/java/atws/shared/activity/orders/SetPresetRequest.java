/*
 * Builds a request that stores a price-cap preset for one product and order side. The data is
 * nested JSON: action "set_preset", a data object with side, product id and group "primary", and a
 * fields_data object whose fields come from the price range. The JSON text is sent as one field
 * value.
 */
package atws.shared.activity.orders;

import app.xml.tags.AlertFieldIds;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPresetRequest extends ApBaseRequest {

    public SetPresetRequest(PriceRangeKey priceRange, int productId, char side) throws JSONException {
        // Gets a fresh request id before any fields are added.
        addNewId();
        JSONObject data = new JSONObject();
        data.put("action", "set_preset");

        JSONObject presetData = new JSONObject();
        // The side char is sent as a one-character string, not a number.
        presetData.put("order_side", String.valueOf(side));
        presetData.put("product_id", productId);
        presetData.put("group_id", "primary");

        JSONObject info = new JSONObject();
        info.put("fields", priceCapFields(priceRange));

        presetData.put("fields_data", info);
        data.put("data", presetData);

        addField(AlertFieldIds.JSON_DATA.withValue(data.toString()));
    }

    public static JSONObject priceCapFields(PriceRangeKey priceRange) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("value", priceRange.getSymbol());
        // Symbol, value and exchange of the range fill the value, extra_value and modifier keys in
        // that order, all under price_cap_primary.
        info.put("extra_value", priceRange.getValue());
        info.put("modifier", priceRange.getExchange());
        JSONObject o = new JSONObject();
        o.put("price_cap_primary", info);
        return o;
    }
}
