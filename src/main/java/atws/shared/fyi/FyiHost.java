package atws.shared.fyi;

import android.app.Activity;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import atws.shared.gcm.GcmAvailability;

/**
 * Activity-side contract that receives GCM availability and the loaded FYI settings. It also
 * handles disclaimer events.
 */
public interface FyiHost extends FyiDisclaimerFragment.DisclaimerListener {
    Activity getActivity7();

    ActivityResultLauncher registerResultLauncher(ActivityResultCallback newResultCallback);

    void runForRequest(int requestId, Runnable initial);

    FyiDataHolder getDataHolder();

    void onGcmAvailability(GcmAvailability availability);

    /**
     * Passes the current FYI settings to the host.
     * @param data fyi data object which describes current FYI settings.
     * */
    void setConfigurationData(TradePushSettingsLogic.FyiConfigurationData data);

    View requireViewById(int id);

    View findViewById(int id);

    String getHostName();
}
