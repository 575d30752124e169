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
}
