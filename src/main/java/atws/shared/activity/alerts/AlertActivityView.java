package atws.shared.activity.alerts;

import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.lifecycle.LifecycleOwner;

import atws.shared.activity.orders.OrderDialogView;

import app.alert.AlertInfo;

import utils.StringCallback;

/**
 * Screen contract for alert editing, built on the order dialog contract. The nested details view
 * is reached through getAlertView.
 */
public interface AlertActivityView extends OrderDialogView {
    void finishScreen();
    AlertDetailsView getAlertView();
    void showLoading();
    void refreshMenu();

    /** The alert's fields are shown again from the edited alert. */
    void updateViews();
    /** Asks whether to save or discard the changes before leaving. */
    void showDiscardDialog();
    LifecycleOwner getLifecycleOwner();
    void onSaveClicked();
    Bundle getExtras();
    ActivityResultLauncher getLauncher();
    void bindOrder(AlertInfo alertInfo);
    void setViewModel(StringCallback viewModel);
    void notifyDataChanged();
    View requireViewById(int id);
    /** The screen's progress, shown while the alert waits for data. */
    ProgressHelper progressHelper();
}
