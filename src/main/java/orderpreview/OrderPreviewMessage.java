package orderpreview;

import org.json.JSONObject;

import java.util.List;

/**
 * The order preview reply of the server: its preview data, carried as JSON.
 */
public final class OrderPreviewMessage {

    private OrderPreviewMessage() {
    }

    /**
     * What an order would do: amount, commission and total (or the cost details that replace
     * them), the margin values before, change and after ([current, change, post]) or the preview
     * table that replaces them, the split over the allocation accounts, warnings, conditions, the
     * OCA orders and the request of the cost report.
     */
    public static class PreviewData {
        private final JSONObject json;
        private final CostDetails costDetails;
        private final PreviewTable previewTable;

        public PreviewData(JSONObject json) {
            this.json = json;
            JSONObject costs = json.optJSONObject("costDetails");
            costDetails = costs != null ? new CostDetails(costs) : null;
            JSONObject table = json.optJSONObject("previewTable");
            previewTable = table != null ? new PreviewTable(table) : null;
        }

        public CostDetails getCostDetails() {
            return costDetails;
        }

        public PreviewTable getPreviewTable() {
            return previewTable;
        }

        public JSONObject getCostReportRequest() {
            return json.optJSONObject("costReportRequest");
        }

        /** The OCA orders of the preview, as the JSON text that OcaOrdersResponse reads. */
        public String getOcaOrdersJson() {
            Object oca = json.opt("ocaOrders");
            return oca != null && oca != JSONObject.NULL ? oca.toString() : null;
        }

        public String getAmount() {
            return PreviewJson.text(json, "amount");
        }

        public String getCommission() {
            return PreviewJson.text(json, "commission");
        }

        public String getTotal() {
            return PreviewJson.text(json, "total");
        }

        public List<String> getEquityWithLoanValues() {
            return PreviewJson.texts(json, "equityWithLoan");
        }

        public List<String> getInitialMarginValues() {
            return PreviewJson.texts(json, "initialMargin");
        }

        public List<String> getMaintenanceMarginValues() {
            return PreviewJson.texts(json, "maintenanceMargin");
        }

        public List<String> getExcessLiquidityValues() {
            return PreviewJson.texts(json, "excessLiquidity");
        }

        public List<String> getAllocationAccounts() {
            return PreviewJson.texts(json.optJSONObject("allocation"), "accounts");
        }

        public List<String> getAllocationQuantities() {
            return PreviewJson.texts(json.optJSONObject("allocation"), "quantities");
        }

        public List<String> getAllocationAmounts() {
            return PreviewJson.texts(json.optJSONObject("allocation"), "amounts");
        }

        public String getWarningHtml() {
            return PreviewJson.text(json, "warningHtml");
        }

        /** The order conditions as the preview states them (JSON text). */
        public String getConditions() {
            Object conditions = json.opt("conditions");
            return conditions != null && conditions != JSONObject.NULL ? conditions.toString() : null;
        }
    }
}
