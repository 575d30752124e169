/*
 * Reads the required "hash" field as a long; getLong throws JSONException when it is missing or
 * not numeric.
 */
package web.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response carrying the "hash" field.
 */
public class HashInfo extends DeleteSavedScreenerResponse {

  public final long hash;

  public HashInfo(JSONObject m) throws JSONException {
    hash = m.getLong("hash");
  }

  public long getHash() {
    return hash;
  }
}
