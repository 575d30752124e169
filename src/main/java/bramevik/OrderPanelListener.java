package bramevik;

import orders.AccountRelatedData;

/**
 * The screen of the close-all-positions order: told when the previewed data changes.
 */
public interface OrderPanelListener {
    void onConfigChanged(AccountRelatedData orderData);
}
