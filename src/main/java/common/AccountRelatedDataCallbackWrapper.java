package common;

import account.Account;

import java.util.Objects;

/**
 * Equality checks of the tax optimizer web app: accounts by id, texts null-safe.
 */
public abstract class AccountRelatedDataCallbackWrapper {

    /**
     * The same account: both null, or both with the same account id.
     */
    public static boolean equalAccounts(Account first, Account second) {
        if (first == null || second == null) {
            return first == second;
        }
        return Objects.equals(first.accountId(), second.accountId());
    }

    public static boolean equalStrings(String first, String second) {
        return Objects.equals(first, second);
    }
}
