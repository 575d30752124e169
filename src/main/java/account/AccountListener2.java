package account;

/**
 * Told when the accounts of a feature change.
 */
public interface AccountListener2 {
    void onChanged();

    default void onAccountChanged() {
        onChanged();
    }

    /** Sent to a listener when it is added and after each refresh. */
    default void onRefresh() {
        onAccountChanged();
    }
}
