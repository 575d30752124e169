package atws.shared.account;

import java.util.List;

import account.Account;

/**
 * Listens to the account chooser: the account (or group) picked, or the chooser closed without a
 * choice. It also supplies the account groups that the chooser offers.
 */
public interface BalanceCallback {
    void onAccountSelected(Account account);

    void onCancel();

    List<?> getAccountGroups();
}
