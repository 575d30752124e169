/*
 * Shows a dialog through a FragmentManager under a tag, either plainly or with
 * PendingOcaOrderListFragmentParams and a request code.
 */
package app.dialog;

import androidx.fragment.app.FragmentManager;

public interface FragmentDialogHelper {

    void showDialog(FragmentManager fragmentManager, String tag);
    void showDialogForResult(FragmentManager fragmentManager, PendingOcaOrderListFragmentParams params, String tag, int requestCode);
}
