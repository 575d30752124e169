/*
 * Minimal contract for an order dialog: view lookup, dismissal, messages and owning activity.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

public interface OrderDialogView {

    View findViewById(int resId);

    void dismissView();

    void showMessage(String msg);

    Activity getActivity();
}
