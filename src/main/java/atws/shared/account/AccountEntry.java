package atws.shared.account;

import account.Account;

/**
 * An account offered in the account dialog; its details (type, allocation kind) are the account's.
 */
public class AccountEntry implements AccountListItem {

    public final Account account;

    public AccountEntry(Account account) {
        this.account = account;
    }

    @Override
    public Account getAccount() {
        return account;
    }

    public Account getDetails() {
        return account;
    }

    @Override
    public String toString() {
        return account.getDisplayName();
    }
}
