/*
 * Extends ScreenerRequest with a histogram name that addFields writes under the "histogram" key.
 */
package selvetro;

import app.webdata.AssetClassId;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HistogramScreener extends ScreenerRequest {
    public final String histogram;

    public HistogramScreener(AssetClassId assetClass,
                             List<LocationKey> locations,
                             List<Filter.ValueFilter> filters,
                             String histogram) {
        super(assetClass, locations, filters);
        this.histogram = histogram;
    }

    /**
     * Changes and returns the given object; with org.json, putting a null histogram removes the
     * key instead of writing null.
     */
    @Override
    public JSONObject addFields(JSONObject json) throws JSONException {
        json.put("histogram", histogram);
        return json;
    }
}
