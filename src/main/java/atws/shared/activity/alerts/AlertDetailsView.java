/*
 * A screen that lists and edits alerts, building on AlertCommonView's access to the loaded and
 * edited alert. Save, delete and enable or disable take Runnable callbacks for success and, for
 * some, failure. Confirmations and messages go through showConfirmation and showMessage, and
 * selection is set by id.
 */
package atws.shared.activity.alerts;

import app.alert.AlertInfo;

import java.util.List;

public interface AlertDetailsView extends AlertCommonView {
    void confirmAlertAction(Long id, boolean enable, boolean isRegular, Runnable onSuccess, Runnable onFailure);

    List getAlerts();

    /** The alert as last saved, before the edits on the screen. */
    AlertInfo getOriginalItem();

    boolean isSubmitEnabled();

    void refreshAlertList();

    void showMessage(String message);

    void setDescription(String description);

    void saveAlert(boolean isModify, AlertInfo orig, boolean enabled, Boolean regular, Runnable onSuccess, Runnable onFailure);

    void deleteAlert(Long id, boolean isRegular, Runnable onSuccess);

    void notifyDataChanged();

    boolean isLoading();

    void setSelectedAlert(long id, AlertInfo alert);

    void clearSelection();

    void dismissDialog();

    void showConfirmation(boolean isDelete, boolean isMulti, String title, String message);
}
