package atws.shared.fyi;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.TableCallbacks;

import resources.StringResources;

import app.resources.StringIds;

/**
 * The subscription of the FYI list: it keeps the list's table model and hands the user's requests
 * (a row clicked, a notification to open, the disclaimer) to the table the model is bound to.
 */
public abstract class FyiModelHolder extends BaseSubscription {

    public FyiModelHolder(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public abstract FyiListTableModel getTableModel();

    /**
     * What each kind of request does with the table showing the list.
     */
    public abstract void onDisclaimerClicked(BaseFyiTableModelAdapter adapter, String disclaimerText, BaseFyiTableModelAdapter.Origin origin, String notificationId);

    /**
     * Nothing happens while no table shows the model.
     */
    public void handleOrigin(BaseFyiTableModelAdapter.Origin origin, String notificationId) {
        TableCallbacks table = getTableModel().getListener();
        if (table instanceof BaseFyiTableModelAdapter) {
            onDisclaimerClicked((BaseFyiTableModelAdapter) table, StringResources.getString(StringIds.fyiDisclaimerText), origin, notificationId);
        } else {
            getLogger().warning("FyiModelHolder: no FYI table for " + origin + " " + notificationId);
        }
    }
}
