package atws.shared.activity.alerts;

import app.alert.AlertInfo;

/**
 * Shared state for alert views: the edited item, its original and the enabled flags.
 */
public interface AlertCommonView {
    AlertInfo getLoadedAlert();

    /** The alert selected on the screen: the last saved state, as getOriginalItem. */
    default AlertInfo getSelectedAlert() {
        return getEditedAlert();
    }

    AlertInfo getEditedAlert();

    /** The original item of the alert dialog host, the last saved state. */
    default AlertInfo getOriginalItem() {
        return getEditedAlert();
    }

    boolean[] getConditionFlags();
    void clearAlertState();
    void loadFromSource(AlertEntryBase callback);
}
