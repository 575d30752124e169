package account;

/**
 * Told when an account is selected.
 */
public interface AccountSelectionListener extends AccountFilter {
}
