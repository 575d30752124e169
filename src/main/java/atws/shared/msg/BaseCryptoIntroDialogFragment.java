/*
 * Base for a non-cancelable intro dialog that is shown once per fragment manager, looked up by its
 * dialog tag. When it is dismissed, it tells the auth provider, passing the hosting activity.
 */
package atws.shared.msg;

import app.dialog3.TaggedDialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import atws.activity.base.RequestCodeHost;
import atws.shared.activity.launcher.BaseDialogFragment;
import atws.shared.util.BaseUIUtil;

import control.Control;

public abstract class BaseCryptoIntroDialogFragment extends BaseDialogFragment implements TaggedDialog {
    @Override
    public void showIfNotShown(FragmentManager fragmentManager) {
        // The tag lookup keeps a second copy from being shown when this is called again while one
        // is attached.
        if (fragmentManager.findFragmentByTag(getDialogTag()) == null) {
            createDialog().show(fragmentManager, getDialogTag());
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after super.dismiss. getActivity is cast to RequestCodeHost, so the hosting
        // activity must implement it.
        Control.getInstance().getAuthProviderValue().onDialogDismissed((RequestCodeHost) getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        BaseUIUtil.setupDialog(dialog, requireActivity());
        return dialog;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back press and outside touches no longer close the dialog, so it goes away only through
        // an explicit dismiss.
        setCancelable(false);
    }
}
