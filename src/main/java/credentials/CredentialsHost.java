package credentials;

/**
 * A screen that can keep the user's credentials in the device's credential manager.
 */
public interface CredentialsHost {
    void saveCredentials(String username, String domain, long accountId);
}
