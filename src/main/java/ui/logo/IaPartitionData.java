package ui.logo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import utils.CommonUtils2;

/**
 * The description of a model portfolio (a read-only partition managed by an advisor): its name, its
 * manager, fees, risk, positions and logo, as the server sends it in JSON.
 */
public final class IaPartitionData {

    private IaPartitionData() {
    }

    public static final class PartitionData {
        private final JSONObject rawData;

        public PartitionData(JSONObject rawData) {
            this.rawData = rawData;
        }

        /**
         * Null when the text is not a JSON object.
         */
        public static PartitionData parse(String raw) {
            try {
                PartitionData data = new PartitionData(new JSONObject(raw));
                Store.put(data);
                return data;
            } catch (JSONException e) {
                CommonUtils2.logError("IaPartitionData: can't parse partition data: " + e);
                return null;
            }
        }

        public JSONObject getRawData() {
            return rawData;
        }

        public String getId() {
            return rawData.optString("id", null);
        }

        public String getLogoConid() {
            return rawData.optString("logo_conid", null);
        }

        public String getPortfolioName() {
            return rawData.optString("portfolio_name", null);
        }

        public String getManagedBy() {
            return rawData.optString("managed_by", null);
        }

        public String getManagementFee() {
            return rawData.optString("management_fee", null);
        }

        public String getRiskScore() {
            return rawData.optString("risk_score", null);
        }

        public String getPositionsCount() {
            return rawData.optString("positions_count", null);
        }

        public String getLastRebalance() {
            return rawData.optString("last_rebalance", null);
        }
    }

    /**
     * The partition descriptions read so far, by model id, so a screen opened later can show one
     * without loading it again.
     */
    public static final class Store {
        private static final Map<String, PartitionData> BY_ID = new ConcurrentHashMap<>();

        private Store() {
        }

        public static void put(PartitionData data) {
            String id = data.getId();
            if (id != null) {
                BY_ID.put(id, data);
            }
        }

        public static PartitionData getById(String id) {
            return id != null ? BY_ID.get(id) : null;
        }
    }
}
