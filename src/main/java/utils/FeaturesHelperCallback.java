/*
 * Receives the result of an AB-feature request and posts the handling to the WorkerSubsystem, so
 * onMessage and onCommand return at once. Both paths clear the helper's loading flag. A failure
 * logs the reason and reports to FeaturesHelper.onLoadFailed. A success saves the features, then
 * notifies listeners if they changed or clears them if not, and in either case refreshes the
 * parameter sink.
 */
package utils;

import atws.shared.app.WorkerSubsystem;
import control.Control;
import app.fix.AlertMessage;
import org.json.JSONObject;
import melneno.WebDrivenCallback;

public class FeaturesHelperCallback implements WebDrivenCallback {
    public final FeaturesHelper featuresHelper;

    public FeaturesHelperCallback(FeaturesHelper featuresHelper) {
        this.featuresHelper = featuresHelper;
    }

    @Override
    public void onMessage(String reason) {
        WorkerSubsystem.getInstance().post(() -> this.handleFailure(reason));
    }

    @Override
    public void onCommand(JSONObject features, AlertMessage message) {
        // Only the JSON features reach handleFeatures; the AlertMessage is not passed on.
        WorkerSubsystem.getInstance().post(() -> this.handleFeatures(features));
    }

    public final void handleFailure(String reason) {
        this.featuresHelper.loadingFlag().set(false);
        this.featuresHelper.getLogger().warning("Failed to load AB features, reason: " + reason);
        FeaturesHelper.onLoadFailed(this.featuresHelper, this.featuresHelper.isVerboseLogging());
    }

    public final void handleFeatures(final JSONObject features) {
        this.featuresHelper.getLogger().log("Received AB features", this.featuresHelper.isVerboseLogging());
        this.featuresHelper.loadingFlag().set(false);
        // saveIfChanged decides the branch: true means the stored features differed and were
        // saved.
        if (FeaturesHelper.saveIfChanged(this.featuresHelper, features)) {
            this.featuresHelper.getLogger().log("Saved changed AB features: " + features, this.featuresHelper.isVerboseLogging());
            this.featuresHelper.notifyListeners(true);
        } else {
            this.featuresHelper.getLogger().log("No change in AB features. Clearing listeners", this.featuresHelper.isVerboseLogging());
            this.featuresHelper.clearListeners();
        }

        // Runs on both branches, after the listeners have been notified or cleared.
        Control.getInstance().getParametersSink().refresh();
    }
}
