/*
 * Base for POST requests whose JSON body lists a selector id, location ids and filter objects.
 * getBody builds that object, then hands it to the subclass's addFields to add its own keys before
 * serialization. The constructor stores read-only views of both lists.
 */
package selvetro;

import app.webdata.AssetClassId;
import app.webdata.Request;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ScreenerRequest implements Request {
    public final AssetClassId selector;
    public final List<LocationKey> locations;
    public final List<Filter.ValueFilter> filters;

    public ScreenerRequest(
            AssetClassId selector,
            List<LocationKey> locations,
            List<Filter.ValueFilter> filters
    ) {
        this.selector = selector;
        // These are views over the caller's lists, not copies; a null list throws
        // NullPointerException here.
        this.locations = Collections.unmodifiableList(locations);
        this.filters = Collections.unmodifiableList( filters );
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    /** Builds the JSON request body from the selector, locations and filters */
    @Override
    public String getBody() throws JSONException {
        JSONObject result = new JSONObject();
        result.put( "selector", selector.getId() );
        JSONArray locationsJson = new JSONArray();
        // Ids keep list order, so two locations give "locations": [id1, id2]; an empty list still
        // yields an empty array.
        for (LocationKey location : this.locations) {
            locationsJson.put( location.getLocationId() );
        }
        result.put( "locations", locationsJson );
        JSONArray filtersJson = new JSONArray();
        for (Filter.ValueFilter filter : this.filters) {
            filtersJson.put( filter.toJson() );
        }
        result.put( "filters", filtersJson );
        // addFields runs last, so a subclass key with the same name as a base key replaces it.
        return addFields( result ).toString();
    }

    abstract public JSONObject addFields( JSONObject result ) throws JSONException;
}
