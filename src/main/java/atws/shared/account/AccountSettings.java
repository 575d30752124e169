package atws.shared.account;

/**
 * Settings of the account chooser.
 */
public final class AccountSettings {

    /** Above this many accounts the chooser offers a search field; a debug action changes it. */
    public static volatile int threshold = 10;

    private AccountSettings() {
    }
}
