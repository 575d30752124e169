package app.alerts.ui;

import android.app.Dialog;

import app.alert.AlertInfo;
import app.contract.selection.ContractSelectedParcelable;
import app.fyi.config.FYIConfiguration;

/**
 * Provider of the edited alert and its dialogs.
 */
public interface DialogHost {

  void onContractSelected(ContractSelectedParcelable data);

  void dismissDialog();

  void setFlag(int id, Boolean flag);

  Boolean getFlag(int id);

  /**
   * The edited alert; checkAlert compares it with getOriginalItem to detect unsaved changes.
   */
  AlertInfo getAlert();

  FYIConfiguration getFyiConfiguration();

  Dialog createDialog();

  void requestAction(boolean b, Runnable dismissAction);

  AlertInfo getOriginalItem();
}
