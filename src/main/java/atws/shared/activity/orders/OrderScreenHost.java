package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import account.Account;

import control.Record;

/**
 * Host in which an order screen is loaded.
 */
public interface OrderScreenHost {

    /**
     * @return activity owning the order panel
     */
    default Activity getOwnerActivity() {
        return getActivity();
    }

    ViewGroup getContainerView();

    default View findViewById(int viewResId) {
        ViewGroup container = getContainerView();
        return container != null ? container.findViewById(viewResId) : null;
    }

    Activity getActivity();

    /**
     * @param account - account to be used for the order.
     */
    void updateAccount(Account account);

    /**
     * @return record of the order, null by default
     */
    default Record getOrderRecord() {
        // Hosts without an order record keep this default, so callers must handle null.
        return null;
    }
}
