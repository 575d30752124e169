package iapartition;

import android.content.Context;

import app.contracts.MessageForwarder;
import app.fix.AlertMessage;
import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

import atws.shared.activity.base.BaseSubscription;

import control.Control;

import cymerex.CymeRexTableModel;
import cymerex.PartitionPortfolioSubscription;

import org.json.JSONException;
import org.json.JSONObject;

import ui.logo.IaPartitionData;

import utils.CommonUtils2;

/**
 * The read-only partition screen of a model portfolio: the partition's rows, the description of
 * the model (name, manager, fees, risk, positions) and whether the positions the model holds are
 * listed instead of the header.
 */
public class ImpactPartitionSubscription extends PartitionPortfolioSubscription {
    private IaPartitionData.PartitionData partitionData;
    private boolean componentPositionsVisible;

    public ImpactPartitionSubscription(CymeRexTableModel tableModel, BaseSubscription.SubscriptionKey key) {
        super(tableModel, key);
    }

    /**
     * Shows the model (of the given id) with the description that came with the screen.
     */
    public void loadPartition(String modelId, IaPartitionData.PartitionData data) {
        this.partitionData = data;
        refreshTable();
    }

    /**
     * Shows the model, with the description read before when there is one; else it is asked from
     * the server.
     */
    public void loadPartitionById(Context context, final String modelId) {
        IaPartitionData.PartitionData known = IaPartitionData.Store.getById(modelId);
        if (known != null) {
            loadPartition(modelId, known);
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("T", "ia_partition");
            request.put("id", modelId);
        } catch (JSONException e) {
            CommonUtils2.logError("ImpactPartitionSubscription: can't build the request for " + modelId + ": " + e.getMessage());
            return;
        }
        FixMessage message = new FixMessage("JP");
        message.addField(AlertFieldIds.JSON_PAYLOAD.create(request.toString()));
        Control.getInstance().sendMessage(message, new MessageForwarder(new MessageForwarder.MessageCallback() {
            @Override
            public void onError(String error) {
                CommonUtils2.logError("ImpactPartitionSubscription: partition " + modelId + " can't be loaded: " + error);
            }

            @Override
            public void onResponse(JSONObject response, AlertMessage alert) {
                if (response != null) {
                    IaPartitionData.PartitionData data = new IaPartitionData.PartitionData(response);
                    IaPartitionData.Store.put(data);
                    postToUi(() -> loadPartition(modelId, data));
                }
            }
        }));
    }

    public IaPartitionData.PartitionData getPartitionData() {
        return partitionData;
    }

    public boolean isComponentPositionsVisible() {
        return componentPositionsVisible;
    }

    /**
     * Switches between the model's header and the list of the positions it holds.
     */
    public void requestPositions() {
        componentPositionsVisible = !componentPositionsVisible;
    }

    public CymeRexTableModel getTableModel() {
        return (CymeRexTableModel) getContainer();
    }

    private void refreshTable() {
        CymeRexTableModel table = getTableModel();
        if (table != null) {
            table.refresh();
        }
    }

    @Override
    public String getSubscriptionName() {
        return "ImpactPartitionSubscription";
    }
}
