package app.alerts.ui;

import android.app.Activity;
import android.view.View;

import app.alert.AlertInfo;
import app.logging.Logger;

// Host of the alert screen: owning activity, views and the dialog host.
public interface ViewHost {

  View findViewById(int id);

  void showAlert(AlertInfo alertInfo);

  Logger getLogger();

  void refreshView();

  Activity getActivity();

  void dismissView();

  /**
   * The presenter uses the result without a null check, unlike findViewById.
   */
  View requireViewById(int triggerPanelId);

  DialogHost getPresenter();

  /** Opens the contract selector for a new percent-change condition. */
  void openAddCondition();
}
