/*
 * Extends ScreenerRequest with a list of weighted factors, which addFields writes as a "factors"
 * array.
 */
package selvetro;

import app.webdata.AssetClassId;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FactorScreener extends ScreenerRequest {
    public final List<Factor.WeightedFactor> factors;

    public FactorScreener(AssetClassId assetClassId,
                          List<LocationKey> locations,
                          List<Filter.ValueFilter> filters,
                          List<Factor.WeightedFactor> factors) {
        super(assetClassId, locations, filters);
        this.factors = Collections.unmodifiableList(factors);
    }

    /**
     * Changes the given object and returns the same instance. Factors keep their list order, and
     * an empty list still writes an empty array.
     */
    @Override
    public JSONObject addFields(JSONObject json) throws JSONException {
        final JSONArray factors = new JSONArray();
        for (Factor.WeightedFactor factor : this.factors) {
            factors.put(factor.toJson());
        }
        json.put("factors", factors);
        return json;
    }
}
