/*
 * A screener request that also names a scanner. Once the base class builds the body, addFields
 * adds the scanner's screener id under "scanner".
 */
package selvetro;

import app.webdata.AssetClassId;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannerRequest extends ScreenerRequest {

    public final CustomSelvetroMetadata.Screener scanner;

    public ScannerRequest(
            AssetClassId selector,
            List<LocationKey> locations,
            CustomSelvetroMetadata.Screener scanner,
            List<Filter.ValueFilter> filters
    ) {
        super(selector, locations, filters);
        this.scanner = scanner;
    }

    @Override
    public JSONObject addFields(JSONObject result) throws JSONException {
        // A null scanner makes this throw NullPointerException when getBody runs.
        result.put("scanner", scanner.getScreenerId());
        return result;
    }

}
