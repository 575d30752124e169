/*
 * Dialog fragment that shows an indeterminate progress dialog with a fixed message. It starts
 * non-cancelable with no cancel listener. setCancelOptions changes both, and onCreateDialog hands
 * the listener to the dialog when it builds it.
 */
package atws.shared.ui;

import resources.StringResources;

import app.resources.StringIds;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import atws.shared.activity.launcher.BaseDialogFragment;

/**
 * Progress Dialog inside of DialogFragment
 */
public class ProgressDialogFragment extends BaseDialogFragment {
    public DialogInterface.OnCancelListener m_cancelListener;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setCancelable(false);
        // Clears any listener set earlier, so setCancelOptions must come after this to take
        // effect.
        m_cancelListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays null when the fragment has no activity, and then no dialog is returned.
        SafeProgressDialog dialog = null;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            dialog = new SafeProgressDialog(activity);
            dialog.setMessage(StringResources.getString(StringIds.progress_dialog_message));
            dialog.setOnCancelListener(m_cancelListener);
            // Indeterminate: a spinner with no progress value.
            dialog.setIndeterminate(true);
        }
        return dialog;
    }

    public void setCancelOptions(boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        setCancelable(cancelable);
        m_cancelListener = cancelListener;
    }

    @Override public String getLogTag() {
        return "Progress Dialog";
    }
}
