package account;

/**
 * Told about the selected account and changes of the account list and of the default account.
 */
public interface AccountListener3 extends AccountFilter {
    void onAccountsChanged(Account account);

    void onDefaultAccountChanged();
}
