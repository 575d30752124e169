/*
 * Parses a JSON response and keeps two values from its "user" object.
 */
package control;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
    public final boolean canFinishApplication;
    public final String region;

    /**
     * Throws JSONException if the text is not a JSON object or has no "user" object. A missing
     * field defaults to false or null.
     */
    public UserProfile(String rawResponse) throws JSONException {
        JSONObject root = new JSONObject(rawResponse);
        JSONObject userObject = root.getJSONObject("user");
        canFinishApplication = userObject.optBoolean("canFinishApplication", false);
        region = userObject.optString("region", null);
    }

    public boolean isCanFinishApplication() {
        return canFinishApplication;
    }

    public String getRegion() {
        return region;
    }
}
