/*
 * Turns the server's JSON reply to a get_preset request into a preset name, a PriceRangeKey and a
 * map from each dependency name to its PresetValue list. The key is built from the
 * price_cap_primary field's value, extra_value and modifier strings. fromJson returns null for a
 * different action, for an error reply (whose disclaimer is shown as a toast) and for any parse
 * failure. The label lookups search the dependency lists named price_cap_primary and modifier.
 */
package atws.shared.activity.orders;

import app.logging.StringUtils;

import app.fix.AlertMessage;

import app.nav.AppFacade;

import app.xml.tags.AlertFieldIds;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;
import utils.PresetValue;

public class PriceCapGetPresetResponse extends ApBaseRequest {
    public String presetName;
    public Map presetData;
    public PriceRangeKey preset;

    public PriceCapGetPresetResponse(String name, String value, String exchange, String symbol, Map data) {
        presetName = name;
        presetData = data;
        preset = new PriceRangeKey(value, exchange, symbol);
    }

    public static PriceCapGetPresetResponse fromMessage(AlertMessage message) {
        // Decodes the PAYLOAD field of the message, then parses it.
        return fromJson(AlertFieldIds.PAYLOAD.decode(message.getData()));
    }

    public static PriceCapGetPresetResponse fromJson(String json) {
        try {
            JSONObject root = new JSONObject(json);
            String action = root.optString("action");

            // Every key below is required: a missing one throws a JSONException, which is caught
            // and turned into a null result.
            if (StringUtils.stringEquals(action, "get_preset")) {
                JSONObject data = root.getJSONObject("data");
                String name = data.getString("name");
                JSONObject symbolData = data.getJSONObject("fields_data");
                JSONObject fields = symbolData.getJSONObject("fields");
                String value, exchange, symbol;
                JSONObject priceCapObj = fields.getJSONObject("price_cap_primary");

                value = priceCapObj.getString("value");
                exchange = priceCapObj.getString("extra_value");
                symbol = priceCapObj.getString("modifier");
                // With no dependencies the map stays the immutable empty map, and both value
                // getters return null.
                Map modifierData = Collections.emptyMap();

                JSONArray modifierArray = data.getJSONArray("dependencies");

                if (modifierArray.length() > 0) {
                    modifierData = new HashMap();

                    for (int i = 0; i < modifierArray.length(); i++) {
                        JSONObject obj = (JSONObject) modifierArray.get(i);
                        JSONArray valuesArray = obj.getJSONArray("values");
                        List values = new ArrayList();

                        for (int j = 0; j < valuesArray.length(); j++) {
                            JSONObject val = (JSONObject) valuesArray.get(j);
                            values.add(new PresetValue(val));
                        }

                        // A repeated dependency name replaces the earlier list.
                        modifierData.put(obj.getString("name"), values);
                    }
                }

                return new PriceCapGetPresetResponse(name, value, exchange, symbol, modifierData);
            } else if (root.has("action")) {
                CommonUtils2.logError("PriceCapGetPresetResponse: Malformed server response. Invalid action received: " + action);
            } else {
                // A reply with no action is treated as the server's error reply. Its disclaimer is
                // required, and it is shown as a short toast.
                JSONObject dataObj = root.getJSONObject("data");
                String disclaimer = dataObj.getString("disclaimer");
                CommonUtils2.logError("PriceCapGetPresetResponse: Server could not process JSON string");
                Toast.makeText(AppFacade.getPlatformAccess().getContext(), disclaimer, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException ex) {
            CommonUtils2.logErrorWithCause("Could not parse PriceCapGetPresetResponse: " + ex.getMessage(), ex);
        }

        return null;
    }

    public List getPriceCapValues() {
        // Null when the reply had no dependency with this name.
        return (List) presetData.get("price_cap_primary");
    }

    public List getModifierValues() {
        return (List) presetData.get("modifier");
    }

    public void setPreset(PriceRangeKey preset) {
        this.preset = preset;
    }

    public String getValue() {
        return preset.getValue();
    }

    public String getExtraValue() {
        // extra_value is kept in the key's exchange slot, and modifier in its symbol slot.
        return preset.getExchange();
    }

    public String getModifierName() {
        return preset.getSymbol();
    }

    public PriceRangeKey getPreset() {
        return preset;
    }

    public String getModifierLabel(String key) {
        return PresetValue.findLabel(key, getModifierValues());
    }

    public String getPriceCapLabel(String key) {
        return PresetValue.findLabel(key, getPriceCapValues());
    }
}
