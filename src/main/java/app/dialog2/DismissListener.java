/*
 * Callback contract: signals a dismissal and supplies a BaseActivity to its caller.
 */
package app.dialog2;

import atws.activity.base.BaseActivity;

public interface DismissListener {
    void onDismiss();

    BaseActivity getActivity2();
}
