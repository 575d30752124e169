package orderpreview;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reading helpers for the JSON of an order preview reply.
 */
final class PreviewJson {

    private PreviewJson() {
    }

    /** The text of the key, null when it is missing or JSON null. */
    static String text(JSONObject json, String key) {
        return json == null || json.isNull(key) ? null : json.optString(key, null);
    }

    /** The texts of the array under the key, empty when there is none. */
    static List<String> texts(JSONObject json, String key) {
        JSONArray array = json != null ? json.optJSONArray(key) : null;
        if (array == null) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            result.add(array.isNull(i) ? "" : array.optString(i));
        }
        return result;
    }

    /** The objects of the array under the key, empty when there is none. */
    static List<JSONObject> objects(JSONObject json, String key) {
        JSONArray array = json != null ? json.optJSONArray(key) : null;
        if (array == null) {
            return Collections.emptyList();
        }
        List<JSONObject> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }
}
