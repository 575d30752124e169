package utils;

import org.json.JSONObject;

import java.util.List;
import java.util.Objects;

/**
 * One choice of a preset list from the server: {"value": "MID", "label": "Midpoint"}. Without
 * a label the value is shown.
 */
public class PresetValue extends LabeledValue {

    public PresetValue(JSONObject json) {
        super(json.optString("label", json.optString("name", json.optString("value"))), json.optString("value"));
    }

    /**
     * The label of the choice whose value is key; null when there is none.
     */
    public static String findLabel(String key, List values) {
        if (values != null) {
            for (Object value : values) {
                LabeledValue item = (LabeledValue) value;
                if (Objects.equals(key, item.getKey())) {
                    return item.getLabel();
                }
            }
        }
        return null;
    }
}
