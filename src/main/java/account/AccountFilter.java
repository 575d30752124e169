package account;

/**
 * Told when the selected account changes.
 */
public interface AccountFilter {
    void accountSelected(Account account);
}
