/*
 * Parses predefined factor metadata from JSON. Each entry of "factors" becomes a NamedFactor whose
 * columns are resolved through WebAppColumnsDescriptorWrapper. Three integer weights are then read
 * from the top level. Factors are indexed by id in an unmodifiable map, and each field read with a
 * get call is required, so a missing one throws JSONException.
 */
package selvetro;

import column.WebAppColumnsDescriptorWrapper;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.PrefixedLogger;

public class PredefinedFactorsMetadata {
    public final Map<String, Factor.NamedFactor> factorsById;
    public final int weightHigh;
    public final int weightLow;
    public final int weightMed;

    public PredefinedFactorsMetadata(JSONObject json, Logger log) throws JSONException {
        PrefixedLogger logger = new PrefixedLogger(log, "PredefinedFactorsMetadata");
        JSONArray factors = json.getJSONArray("factors");
        Map<String, Factor.NamedFactor> factorsById = new HashMap<>();
        // A duplicate factor id replaces the earlier factor in the map.
        for (int i = 0; i < factors.length(); i++) {
            JSONObject factorJson = factors.getJSONObject(i);
            String id = factorJson.getString("id");
            String name = factorJson.getString("name");
            String filter = factorJson.getString("filter");
            JSONArray columnsJson = factorJson.getJSONArray("columns");
            List<WebAppColumnsDescriptorWrapper.ColumnDescriptor> columns = new ArrayList<>();
            for (int j = 0; j < columnsJson.length(); j++) {
                JSONObject columnJson = columnsJson.getJSONObject(j);
                int columnId = columnJson.getInt("id");
                WebAppColumnsDescriptorWrapper.ColumnDescriptor columnDescriptor = WebAppColumnsDescriptorWrapper.findDescriptor(columnId);
                // Unknown column ids are logged and dropped, so a factor can end up with fewer
                // columns than listed, or none.
                if (columnDescriptor != null) {
                    columns.add(columnDescriptor);
                } else {
                    logger.warn("PredefinedFactorsMetadata column with id " + columnId + " not found");
                }
            }
            Factor.NamedFactor factor = new Factor.NamedFactor(id, name, filter, columns);
            factorsById.put(id, factor);
        }
        this.factorsById = Collections.unmodifiableMap(factorsById);

        // The weights are read after the factors, so a missing weight fails the whole parse even
        // when every factor was valid.
        this.weightLow = json.getInt("weight_low");
        this.weightMed = json.getInt("weight_med");
        this.weightHigh = json.getInt("weight_high");
    }

    public int getWeightLow() {
        return weightLow;
    }

    public int getWeightHigh() {
        return weightHigh;
    }

    public int getWeightMed() {
        return weightMed;
    }

    /**
     * Returns a fresh list on each call, in HashMap iteration order rather than JSON order.
     */
    public List<Factor.NamedFactor> getFactors() {
        return new ArrayList<>(factorsById.values());
    }

    /**
     * Returns null for an unknown id.
     */
    public Factor.NamedFactor getFactor(String id) {
        return factorsById.get(id);
    }
}
