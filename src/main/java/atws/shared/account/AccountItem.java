package atws.shared.account;

import account.Account;

/**
 * A row of the account chooser: an account, group or model.
 */
public class AccountItem {

    public final Account account;

    public AccountItem(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }
}
