/*
 * Defines factor types keyed by a factor id. NamedFactor carries a name, a filter string and
 * resolved column descriptors. WeightedFactor pairs an id with an integer weight and serializes
 * itself for FactorScreener requests.
 */
package selvetro;

import column.WebAppColumnsDescriptorWrapper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Factor {
    public final String factorId;

    public Factor(String factorId) {
        this.factorId = factorId;
    }

    public static class NamedFactor extends Factor {
        public final String name;
        /**
         * Stored as passed, so the caller's list stays shared with this factor.
         */
        public final List<WebAppColumnsDescriptorWrapper.ColumnDescriptor> columns;
        public final String filter;

        public NamedFactor(String factorId,
                           String name,
                           String filter, List<WebAppColumnsDescriptorWrapper.ColumnDescriptor> columns) {
            super(factorId);
            this.name = name;
            this.filter = filter;
            this.columns = columns;
        }

        public List<WebAppColumnsDescriptorWrapper.ColumnDescriptor> getColumns() {
            return columns;
        }
    }

    public static class WeightedFactor extends Factor {
        public final int weight;

        public WeightedFactor(String factorId, int weight) {
            super(factorId);
            this.weight = weight;
        }

        public int getWeight() {
            return weight;
        }

        public int weight() {
            return weight;
        }

        /**
         * Produces {"id": factorId, "weight": weight}; FactorScreener writes one of these per
         * factor into its "factors" array.
         */
        public JSONObject toJson() throws JSONException {
            final JSONObject result = new JSONObject();
            result.put("id", getFactorId());
            result.put("weight", getWeight());
            return result;
        }
    }

    public String getFactorId() {
        return factorId;
    }

    public String id() {
        return factorId;
    }
}
