package atws.shared.activity.alerts;

import app.alert.AlertInfo;

/**
 * Shared state for alert views: the edited item, its original and the enabled flags.
 */
public interface AlertCommonView {
    AlertInfo getCurrentItem();

    /** The alert selected on the screen, as getCurrentItem. */
    default AlertInfo getSelectedAlert() {
        return getCurrentItem();
    }

    AlertInfo getOriginalItem();
    boolean[] getEnabledFlags();
    void resetState();
    void setCallback(AlertEntryBase callback);
}
