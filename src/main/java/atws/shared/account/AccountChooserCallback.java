package atws.shared.account;

import account.Account;

import java.util.List;

/**
 * What the account chooser asks of the screen that opens it: the accounts to offer (by account or
 * allocation id), and what to do with the choice and on close.
 */
public interface AccountChooserCallback {

    List<String> getAccountIds();

    void onAccountSelected(Account account);

    void onClose();
}
