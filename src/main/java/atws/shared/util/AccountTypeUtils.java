package atws.shared.util;

/**
 * The kind of account the session runs on.
 */
public final class AccountTypeUtils {

    private AccountTypeUtils() {
    }

    /** A live (not paper) account. */
    public static boolean isLiveAccount() {
        return OrderDisplayUtil.isLiveAccount();
    }
}
