package atws.shared.account;

import account.Account;

/**
 * A row of the account list.
 */
public interface AccountListItem {
    Account getAccount();
}
