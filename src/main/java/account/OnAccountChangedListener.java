package account;

/**
 * Told that the selected account changed.
 */
public interface OnAccountChangedListener extends AccountFilter {
    void onAccountChanged();

    @Override
    default void accountSelected(Account account) {
        onAccountChanged();
    }
}
