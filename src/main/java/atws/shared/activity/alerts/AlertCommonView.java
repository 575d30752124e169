package atws.shared.activity.alerts;

import app.alert.AlertInfo;

/**
 * Shared state for alert views: the edited item, its original and the enabled flags.
 */
public interface AlertCommonView {
    AlertInfo getLoadedAlert();

    /** The alert selected on the screen: the last saved state. */
    default AlertInfo getSelectedAlert() {
        return getEditedAlert();
    }

    AlertInfo getEditedAlert();

    boolean[] getConditionFlags();
    void clearAlertState();
    void loadFromSource(AlertEntryBase callback);
}
