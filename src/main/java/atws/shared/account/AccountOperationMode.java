/*
 * Two account operations: choosing an account, or setting the default account.
 */
package atws.shared.account;

public enum AccountOperationMode {
    SELECT_ACCOUNT,
    SET_DEFAULT_ACCOUNT
}
