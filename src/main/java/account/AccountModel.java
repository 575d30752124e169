package account;

/**
 * The holder of the account that a web page shows its data for.
 */
public interface AccountModel {
    /** The id of the account the page shows. */
    String getAccountId();
}
