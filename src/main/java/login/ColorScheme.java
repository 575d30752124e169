package login;

import app.buildinfo.AppBuildConfig;
import app.fix.FixMessage;
import app.login.UserCredentials;
import app.xml.tags.AlertFieldIds;

import com.connection.auth2.MobileAuthParams;

import control.Control;

/**
 * Builds the login request (message "A"): user name and password of the current credentials,
 * the client version, the mobile-auth parameters and, when the server may check them, the
 * hashes of the stored session tokens.
 */
public abstract class ColorScheme {

    /**
     * Encodes authentication bytes that are sent with the mobile header (KSMAG): the base64 text
     * of the bytes, as ASCII.
     */
    public static byte[] encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encode(bytes);
    }

    /** The whole frame text of the login request. */
    public static String createLoginMessage(MobileAuthParams params, String shortTokenHashes) {
        FixMessage msg = new FixMessage("A");
        UserCredentials creds = Control.getCredentialsFor(Control.getInstance(), null);
        if (creds != null) {
            msg.addField(AlertFieldIds.USERNAME_TAG.create(creds.getLogin()));
            String password = creds.getPassword();
            if (password != null && !password.isEmpty()) {
                msg.addField(AlertFieldIds.PASSWORD_TAG.create(password));
            }
        }
        String version = AppBuildConfig.getClientVersion();
        if (version != null) {
            msg.addField(AlertFieldIds.VERSION_TAG.create(version));
        }
        if (params != null) {
            msg.addField(AlertFieldIds.MOBILE_AUTH_TAG.create(params.toString()));
        }
        if (shortTokenHashes != null && !shortTokenHashes.isEmpty()) {
            msg.addField(AlertFieldIds.TOKEN_HASHES_TAG.create(shortTokenHashes));
        }
        return msg.getMessage();
    }
}
