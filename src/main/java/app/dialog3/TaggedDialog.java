package app.dialog3;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A dialog shown under a fixed tag, so that a second copy is not shown while one is in the
 * fragment manager.
 */
public interface TaggedDialog {

    /** The tag the dialog is shown under; dialogTag unless the dialog gives it here. */
    default String getDialogTag() {
        return dialogTag();
    }

    /** The tag the dialog is shown under; its class name unless the dialog gives one. */
    default String dialogTag() {
        return getClass().getName();
    }

    /** The dialog to show. */
    DialogFragment createDialog();

    default void showIfNotShown(FragmentManager fragmentManager) {
        if (fragmentManager.findFragmentByTag(getDialogTag()) == null) {
            createDialog().show(fragmentManager, getDialogTag());
        }
    }
}
