package orderpreview;

import contracts.ContractOption;

import org.json.JSONObject;

/**
 * A reply to an order preview request: {"complete": bool, "previewData": {...}, "selectedContract":
 * {"key": ...}}. An incomplete preview lacks some of its values.
 */
public class OrderPreviewResponse {

    private final boolean complete;
    private final OrderPreviewMessage.PreviewData previewData;
    private final ContractOption selectedContract;

    public OrderPreviewResponse(JSONObject json) {
        complete = json.optBoolean("complete", true);
        JSONObject data = json.optJSONObject("previewData");
        previewData = data != null ? new OrderPreviewMessage.PreviewData(data) : null;
        selectedContract = ContractOption.fromJson(json.optJSONObject("selectedContract"));
    }

    public boolean isComplete() {
        return complete;
    }

    public OrderPreviewMessage.PreviewData getPreviewData() {
        return previewData;
    }

    public ContractOption getSelectedContract() {
        return selectedContract;
    }
}
