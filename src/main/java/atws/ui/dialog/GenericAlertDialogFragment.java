/*
 * Alert dialog driven by a DialogItem.Builder: create copies the id, title, message and button
 * labels into the argument bundle and keeps the builder on the instance. onCreateGuarded stores
 * the builder in a fragment-scoped ViewModel on first creation and reads it back after recreation,
 * then installs a listener that runs the action tied to the pressed button. A fresh dialog must
 * come from create; otherwise the descriptor is null and clicks only log an error.
 */
package atws.ui.dialog;

import app.logging.Logger;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.dialogs.DialogItem;
import atws.shared.ui.AlertDialogFragment;

/**
 * The button actions live in the DialogItem.Builder, not in the argument bundle, so a
 * fragment-scoped ViewModel keeps the builder across recreation.
 */
public class GenericAlertDialogFragment extends AlertDialogFragment {
  public DialogItem.Builder descriptor;

  public static GenericAlertDialogFragment create(DialogItem.Builder descriptor) {
    GenericAlertDialogFragment dlg = new GenericAlertDialogFragment();
    // The dialog id becomes the request code passed back to the listener callbacks.
    Bundle args = new AlertDialogArgs()
        .setRequestCode(descriptor.getDialogId())
        .setTitle(descriptor.getTitle())
        .setMessage(descriptor.getMessage())
        .setPositiveButtonText(descriptor.getPositiveLabel())
        .setNegativeButtonText(descriptor.getNegativeLabel())
        .setNeutralButtonText(descriptor.getNeutralLabel())
        .toBundle();
    dlg.setArguments(args);
    dlg.descriptor = descriptor;
    return dlg;
  }

  @Override
  public String getLogTag() {
    return "GenericAlertDialogFragment";
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    super.onCreateGuarded(savedInstanceState);

    DescriptorViewModel vm = new ViewModelProvider(this).get(DescriptorViewModel.class);
    // On first creation the descriptor is stored in the ViewModel. On recreation the framework
    // builds a new instance with a null field, so it is read back. The ViewModel is scoped to this
    // fragment, so each dialog keeps its own descriptor.
    if (savedInstanceState == null) {
      vm.setDescriptor(descriptor);
    } else {
      descriptor = vm.getDescriptor();
    }

    setListener(new AlertDialogListener() {
      @Override
      public void onDialogButtonClicked(int requestCode, DialogInterface dialog, int whichButton) {
        // The field is read at click time, so it sees the descriptor restored from the ViewModel
        // after recreation.
        DialogItem.Builder descriptor = getDescriptor(GenericAlertDialogFragment.this);
        if (descriptor != null) {
          Runnable firedAction = null;
          // An unknown button code, or a button whose action is null, leaves nothing to run.
          switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
              firedAction = descriptor.getPositiveAction();
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              firedAction = descriptor.getNegativeAction();
              break;
            case DialogInterface.BUTTON_NEUTRAL:
              firedAction = descriptor.getNeutralAction();
              break;
            default:
              break;
          }
          if (firedAction != null) {
            firedAction.run();
          }
        } else {
          // Reached when no descriptor was ever set, for example when the fragment was built
          // without create.
          getDialogHost(GenericAlertDialogFragment.this)
              .error(".onClick error. Dialog descriptor missed");
        }
      }

      // Cancel and dismiss run no actions; only button clicks do.
      @Override
      public void onDialogCancelled(int requestCode, DialogInterface dialog) {

      }

      @Override
      public void onDialogDismissed(int requestCode, DialogInterface dialog) {

      }
    });
  }

  public static DialogItem.Builder getDescriptor(GenericAlertDialogFragment f) {
    return f.descriptor;
  }

  public static Logger getDialogHost(GenericAlertDialogFragment f) {
    return f.getLogger();
  }

  /**
   * Lives as long as the fragment's ViewModel scope, across configuration changes, so it can hold
   * the builder that the bundle cannot.
   */
  public static class DescriptorViewModel extends ViewModel {
    public DialogItem.Builder descriptor;

    public void setDescriptor(DialogItem.Builder descriptor) {
      this.descriptor = descriptor;
    }

    public DialogItem.Builder getDescriptor() {
      return descriptor;
    }
  }
}
