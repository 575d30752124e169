/*
 * Click targets that RowButtonsHolder invokes from its row views.
 */
package app.quoteinfo.ui;

public interface RowCallbacks {
    void onPrimaryClicked();
    void onHelpClicked();
    void onDetailsClicked();
    void onActionClicked();
    void onClose();
}
