package atws.shared.fyi;

import app.resources.LayoutIds;

import android.os.Bundle;

import atws.shared.fyi.TradePushSettingsLogic.FyiConfigurationData;
import atws.shared.gcm.GcmAvailability;

public class FyiSettingsController {

    public final FyiHost host;
    public final FyiSettingsAdapter adapter;
    public Bundle savedState;

    public FyiSettingsController(FyiHost host, Bundle savedInstanceState) {
        this.host = host;
        adapter = createAdapter(host);
        savedState = savedInstanceState;
        // Loading in the constructor applies the saved instance state exactly once.
        load();
    }

    public FyiSettingsAdapter createAdapter(FyiHost host) {
        return new FyiSettingsAdapter(host, LayoutIds.fyi_settings_bar);
    }

    /**
     * Applies the current data to all rows.
     */
    public void applyRowData() {
        adapter.applyRowData();
    }

    /**
     * Save UI changes back to the data and remember current window scrolling position.
     *
     * @param state         the state Bundle to save intermediate data into.
     */
    public void save(Bundle state) {
        adapter.save(state);
    }

    public void dispose() {
        // the changes made on screen go to the server, then no more updates
        adapter.save(null);
        host.getDataHolder().saveConfig();
        host.getDataHolder().unsubscribe();
    }

    public void setRowChecked(String fyiTypeCode, boolean isChecked) {
        adapter.setRowChecked(fyiTypeCode, isChecked);
    }

    public void load() {
        FyiConfigurationData fyiConfigurationData = host.getDataHolder().getData();
        adapter.restore(fyiConfigurationData, savedState);
        // Later load calls pass null and so start at the default position.
        savedState = null;
        // Rows get their values only after restore has built them; the pending row is scrolled to
        // after that.
        adapter.applyRowData();
        adapter.scrollToPendingRow();
    }

    public void onAvailabilityChanged(GcmAvailability availability) {
        adapter.applyAvailability(availability);
    }

    // Under the names the settings screens call.

    /** Leaving the screen: the changes are saved and no more updates come. */
    public void handleBack() {
        dispose();
    }

    public void setAvailability(GcmAvailability availability) {
        onAvailabilityChanged(availability);
    }

    public void onResume() {
        applyRowData();
    }

    public void saveState(Bundle state) {
        save(state);
    }

    /** A new configuration arrived: the rows are built again from it. */
    public void applyConfig() {
        load();
    }

    public void applySetting(String fyiTypeCode, boolean isChecked) {
        setRowChecked(fyiTypeCode, isChecked);
    }
}
