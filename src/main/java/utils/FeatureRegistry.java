/*
 * Holds a fixed table of feature entries and SSO providers and writes them to a JSON object with a
 * "features" array and an "SSO" array. The static block fills the single feature slot with
 * LOGIN_TELEMETRY in state 1 and no value. ssoProviders has length zero, so the SSO array is
 * written empty.
 */
package utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FeatureRegistry {
  public static final FeatureEntry[] features = new FeatureEntry[1];
  public static final SsoEntry[] ssoProviders = new SsoEntry[0];

  static {
    features[0] = new FeatureEntry("LOGIN_TELEMETRY", 1, null);
  }

  public static JSONObject toJson() {
    try {
      JSONObject result = new JSONObject();
      JSONArray featureArray = new JSONArray();

      for(FeatureEntry feature : features) {
        JSONObject featureJson = new JSONObject();
        featureJson.put("id", feature.getId());
        featureJson.put("state", feature.getState());
        // putOpt skips a null value, so the LOGIN_TELEMETRY entry carries only id and state.
        featureJson.putOpt("value", feature.getValue());
        featureArray.put(featureJson);
      }

      result.put("features", featureArray);
      JSONArray ssoArray = new JSONArray();
      SsoEntry[] providers = ssoProviders;

      if (providers.length > 0) {
        SsoEntry provider = providers[0];
        new JSONObject();
        throw null;
      }

      result.put("SSO", ssoArray);
      return result;
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Immutable entry; value may be null, which toJson leaves out.
   */
  public static class FeatureEntry {
    public final String id;
    public final int state;
    public final Integer value;

    public FeatureEntry(String id, int state, Integer value) {
      this.id = id;
      this.state = state;
      this.value = value;
    }

    public String getId() {
      return this.id;
    }

    public int getState() {
      return this.state;
    }

    public Integer getValue() {
      return this.value;
    }
  }

  public abstract static class SsoEntry {
  }
}
