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

  default FYIConfiguration getFyiConfiguration() {
    return getConfiguration();
  }

  /** The trade-push FYI setting the screen reads (getFyiConfiguration). */
  FYIConfiguration getConfiguration();

  Dialog createDialog();

  default void requestAction(boolean b, Runnable dismissAction) {
    confirm(b, dismissAction);
  }

  /** The changes of the alert are to be kept, then dismissAction runs (requestAction). */
  void confirm(boolean b, Runnable dismissAction);

  AlertInfo getOriginalItem();
}
