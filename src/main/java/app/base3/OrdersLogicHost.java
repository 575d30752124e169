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

    /** The list now shows the given label (the account it is limited to, null for the default); hosts with a toolbar show it there. */
    default void updateToolbarLabel(String toolbarLabel) {
    }

    /** A short message for the user, shown as a toast over whatever screen is up. */
    default void showToast(String msg) {
        android.widget.Toast.makeText(app.nav.AppFacade.getPlatformAccess().getContext(), msg, android.widget.Toast.LENGTH_SHORT).show();
    }
}
