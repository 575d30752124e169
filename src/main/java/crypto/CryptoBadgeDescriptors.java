package crypto;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

/**
 * The crypto badges of the server's crypto.json descriptor: {"badges":[{"type":..,...}]}, kept by
 * type.
 */
public final class CryptoBadgeDescriptors {
    private static volatile Map<String, JSONObject> s_badges = Collections.emptyMap();

    private CryptoBadgeDescriptors() {
    }

    /**
     * Replaces the badges with those of the descriptor text; a malformed text keeps the old ones.
     */
    public static void load(String json) {
        try {
            JSONArray badges = new JSONObject(json).optJSONArray("badges");
            Map<String, JSONObject> byType = new HashMap<>();
            if (badges != null) {
                for (int i = 0; i < badges.length(); i++) {
                    JSONObject badge = badges.optJSONObject(i);
                    String type = badge != null ? badge.optString("type", null) : null;
                    if (type != null) {
                        byType.put(type, badge);
                    }
                }
            }
            s_badges = Collections.unmodifiableMap(byType);
        } catch (JSONException e) {
            CommonUtils2.logError("CryptoBadgeDescriptors.load wrong descriptor: " + e.getMessage());
        }
    }
}
