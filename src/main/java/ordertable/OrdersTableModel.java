package ordertable;

import account.Account;

/**
 * The model of an orders table: which account's orders it lists, and whether it follows them
 * (an inactive table keeps its rows but takes no updates).
 */
public interface OrdersTableModel {

    void setAccount(Account account);

    void setActive(boolean active);
}
