package app.base3;

import app.model.ColumnItem;

import utils.OrderEntry;

public interface OrdersLogicHost {

    void postToUi(Runnable task);

    void showError(String errorMsg);

    /**
     * oldRow is null for new orders. The result is discarded when an existing row is updated in
     * place.
     */
    ColumnItem buildRow(OrderEntry entry, ColumnItem oldRow);

    /** A short message for the user, shown as a toast over whatever screen is up. */
    default void showToast(String msg) {
        android.widget.Toast.makeText(app.nav.AppFacade.getPlatformAccess().getContext(), msg, android.widget.Toast.LENGTH_SHORT).show();
    }
}
