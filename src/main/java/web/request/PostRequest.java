/*
 * Screener request sent with POST. ScreenerRequest holds the asset class, locations and filters,
 * and addFields writes the name, scanner and weighted factors into the JSON object it receives.
 */
package web.request;

import app.webdata.AssetClassId;
import app.webdata.Request;
import selvetro.Factor;
import selvetro.ScreenerRequest;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Selvetro POST request.
 */
public class PostRequest extends ScreenerRequest implements Request {

  public final String name;
  public final String scanner;
  public final List factors;

  public PostRequest(String name, AssetClassId aid, List locations, String scanner, List filters, List factors) {
    super(aid, locations, filters);
    this.name = name;
    this.scanner = scanner;
    // This is a read-only view; a null factors argument makes Collections.unmodifiableList throw
    // NullPointerException.
    this.factors = Collections.unmodifiableList(factors);
  }

  @Override
  public Map getParams() {
    return null;
  }

  @Override
  public String getMethod() {
    return "POST";
  }

  @Override
  public JSONObject addFields(JSONObject it) throws JSONException {
    it.put("name", name);
    // JSONObject.put with a null value removes the key, so a null scanner leaves no "scanner"
    // field.
    it.put("scanner", scanner);

    JSONArray factors = new JSONArray();

    // Every element must be a Factor.WeightedFactor, or the cast throws ClassCastException.
    for (Factor.WeightedFactor factor : (List<Factor.WeightedFactor>) this.factors) {
      factors.put(factor.toJson());
    }

    it.put("factors", factors);
    return it;
  }
}
