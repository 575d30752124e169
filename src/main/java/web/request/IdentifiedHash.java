package web.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response carrying the 'id' field in addition to the hash.
 */
public class IdentifiedHash extends HashInfo {

  public final String id;

  public IdentifiedHash(JSONObject m) throws JSONException {
    super(m);
    // Read after the hash, so a missing hash fails first.
    this.id = m.getString("id");
  }

  public String getId() {
    return id;
  }
}
