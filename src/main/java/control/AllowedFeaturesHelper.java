package control;

import app.fix.AlertMessage;
import app.xml.tags.AlertFieldIds;
import utils.CommonUtils2;

public abstract class AllowedFeaturesHelper {

    /**
     * Decodes the allowed-features field from the alert payload, stores it in the auth store with the
     * session settings the message carries, then logs it.
     */
    public static void notifyAllowedFeatures(AlertMessage alert) {
        String allowedFeatures = AlertFieldIds.allowedFeaturesField.decode(alert.getPayload());

        Control.getInstance().getAuthStore().setFeatures(allowedFeatures);
        Control.getInstance().applySessionSettings(alert);
        CommonUtils2.logWithFlag("AllowedFeaturesUpdated:" + allowedFeatures, true);
    }
}
