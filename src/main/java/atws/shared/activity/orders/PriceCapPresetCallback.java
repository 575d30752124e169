/*
 * Handles the reply to a price-cap preset request and forwards the result to a StringCallback. On
 * error it logs the message, shows it as a long toast and passes it on through onError2. On
 * success it builds a PriceCapGetPresetResponse from the alert message and hands it to onResult.
 */
package atws.shared.activity.orders;

import app.nav.AppFacade;

import android.widget.Toast;

import app.fix.AlertMessage;

import utils.CommonUtils2;
import utils.StringCallback;

import commands.BaseCommand;

public class PriceCapPresetCallback extends BaseCommand {
    public StringCallback callback;

    public PriceCapPresetCallback(StringCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(String errorMessage) {
        CommonUtils2.logError("PriceCapGetPresetRequest failed: " + errorMessage);
        // The toast uses the application context from the platform access, so it needs no
        // activity.
        Toast.makeText(AppFacade.getPlatformAccess().getContext(), errorMessage, Toast.LENGTH_LONG).show();
        this.callback.onError2(errorMessage);
    }

    @Override
    public void onSuccess(AlertMessage alertMessage) {
        PriceCapGetPresetResponse response = PriceCapGetPresetResponse.fromMessage(alertMessage);
        this.callback.onResult(response);
    }

}
