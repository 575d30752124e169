/*
 * Reports the result of saving a price-cap preset with toasts posted to the UI thread. A
 * "set_preset" reply shows its disclaimer or the saved message. A reply with a null or missing
 * action shows its disclaimer or the generic failure. Any other action is only logged. A JSON
 * failure is logged and shows the generic failure.
 */
package atws.shared.activity.orders;

import app.logging.StringUtils;

import app.fix.AlertMessage;

import app.nav.AppFacade;

import app.resources.StringIds;

import app.xml.tags.AlertFieldIds;

import resources.StringResources;

import commands.BaseCommand;

import android.widget.Toast;

import atws.shared.util.BaseUIUtil;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

public class PriceCapSavePresetCommand extends BaseCommand {

    public PriceCapSavePresetCommand() {
    }

    @Override
    public void onError(String errorString) {
        // The error is logged and also shown to the user as a long toast.
        CommonUtils2.logError(errorString);
        showToast(errorString, Toast.LENGTH_LONG);
    }

    public static void showToast(final String message, final int length) {
        // Posted to the UI thread, so callers on any thread can use it.
        BaseUIUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppFacade.getPlatformAccess().getContext(), message, length).show();
            }
        });
    }

    @Override
    public void handleResponse(AlertMessage response) {
        String json = AlertFieldIds.PAYLOAD.decode(response.getData());
        try {
            JSONObject root = new JSONObject(json);
            String action = root.optString("action");

            if (StringUtils.stringEquals(action, "set_preset")) {
                JSONObject data = root.optJSONObject("data");

                if (data != null) {
                    String disclaimer = data.optString("disclaimer");
                    // A non-empty disclaimer replaces the saved message and is shown for longer.
                    boolean discError = StringUtils.isNotEmpty(disclaimer);
                    showToast(discError ? disclaimer : StringResources.getString(StringIds.preset_saved), discError ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                } else {
                    showToast(StringResources.getString(StringIds.preset_saved),  Toast.LENGTH_SHORT);
                }
            } else if (root.isNull("action")) {
                // data and its disclaimer are both required here; a missing one throws and ends in
                // the catch block's failure toast.
                JSONObject data = root.getJSONObject("data");
                String disclaimer = null;

                if (data != null) {
                    disclaimer = data.getString("disclaimer");
                }

                CommonUtils2.logError("PriceCapSavePresetCommand: Server could not process JSON string");
                // Blank or missing disclaimer text falls back to the generic save-failed message.
                String errorMessage = !StringUtils.hasText(disclaimer) ?
                        StringResources.getString(StringIds.preset_save_failed) : disclaimer;
                showToast(errorMessage, Toast.LENGTH_LONG);
            } else {
                CommonUtils2.logError("PriceCapSavePresetCommand: malformed server response. Invalid action: " + action);
            }
        } catch (JSONException ex) {
            CommonUtils2.logErrorWithCause("Error processing MidPrice save preset response json: " + ex.getMessage(), ex);
            // Parse failures show the generic failure briefly; the detail goes only to the log.
            showToast(StringResources.getString(StringIds.preset_save_failed),  Toast.LENGTH_SHORT);
        }
    }
}
