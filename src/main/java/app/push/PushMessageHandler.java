package app.push;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

/**
 * Reads the payload of an authenticator push (also carried by its deep link): a JSON object whose
 * "authUrl" is the address of the seamless approval.
 */
public final class PushMessageHandler {
    private PushMessageHandler() {
    }

    /**
     * The payload as JSON, or null when it is not a JSON object.
     */
    public static JSONObject parseJson(String payload) {
        try {
            return new JSONObject(payload);
        } catch (JSONException e) {
            CommonUtils2.logError("PushMessageHandler: payload is not JSON: " + e);
            return null;
        }
    }

    /**
     * The approval address, or null when the payload has none.
     */
    public static String getAuthUrl(JSONObject payload) {
        String url = payload.optString("authUrl", null);
        return url == null || url.isEmpty() ? null : url;
    }
}
