package account;

/**
 * Message types that carry login and account data for the login processor.
 */
public final class AccountMessageTypes {

    /** The login reply with the account list. */
    public static final String LOGIN = "A";

    private AccountMessageTypes() {
    }

    public static boolean isAccountType(String messageType) {
        return LOGIN.equals(messageType);
    }
}
