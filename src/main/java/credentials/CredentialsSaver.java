/*
 * Builds a WebAuthn passkey registration request as JSON and passes it to the AndroidX
 * CredentialManager, which runs asynchronously and calls back on the activity's main thread. The
 * outcome is only logged, so the caller of save never learns whether the passkey was kept. A
 * failure while building the JSON is logged and stops before the manager is called.
 */
package credentials;

import android.app.Activity;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.CreateCredentialException;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

/**
 * Keeps a passkey of the user for the domain in the device's credential manager (the platform
 * authenticator asks the user to confirm).
 */
public final class CredentialsSaver {
    /**
     * Holds only static methods, so it is never instantiated.
     */
    private CredentialsSaver() {
    }

    /**
     * Creates the passkey of the user (named by username, identified by accountId) for the domain.
     */
    public static void save(String username, String domain, long accountId, Activity activity) {
        // Built before the credential manager is touched, so a JSON failure shows the user no
        // prompt.
        String requestJson;
        try {
            requestJson = registrationRequest(username, domain, accountId).toString();
        } catch (JSONException e) {
            CommonUtils2.logError("CredentialsSaver: " + e);
            return;
        }
        // The main executor makes onResult and onError run on the UI thread of the activity.
        CredentialManager.create(activity).createCredentialAsync(activity, new CreatePublicKeyCredentialRequest(requestJson), new CancellationSignal(),
                ContextCompat.getMainExecutor(activity), new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                    @Override
                    public void onResult(CreateCredentialResponse response) {
                        // The response is not read further; only the domain is logged.
                        CommonUtils2.logInfo("CredentialsSaver: passkey saved for " + domain);
                    }

                    @Override
                    public void onError(CreateCredentialException e) {
                        // The error's type and message go to the log; nothing is retried or
                        // reported to the caller.
                        CommonUtils2.logWarning("CredentialsSaver: passkey not saved: " + e.getType() + " " + e.getMessage());
                    }
                });
    }

    /**
     * A WebAuthn registration request: a fresh challenge, the domain as the relying party, the
     * user, ES256 or RS256 keys, a resident key kept on this device's authenticator.
     */
    private static JSONObject registrationRequest(String username, String domain, long accountId) throws JSONException {
        // A new 32-byte random challenge is made for every call.
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        // The user id is the decimal text of accountId in UTF-8, base64url encoded: accountId 42
        // gives bytes "42" and the id "NDI".
        return new JSONObject()
                .put("challenge", base64Url(challenge))
                .put("rp", new JSONObject().put("id", domain).put("name", domain))
                .put("user", new JSONObject()
                        .put("id", base64Url(Long.toString(accountId).getBytes(StandardCharsets.UTF_8)))
                        .put("name", username)
                        .put("displayName", username))
                .put("pubKeyCredParams", new JSONArray()
                        .put(new JSONObject().put("type", "public-key").put("alg", -7))
                        .put(new JSONObject().put("type", "public-key").put("alg", -257)))
                .put("timeout", 60000)
                .put("attestation", "none")
                .put("authenticatorSelection", new JSONObject()
                        .put("authenticatorAttachment", "platform")
                        .put("residentKey", "required")
                        .put("requireResidentKey", true)
                        .put("userVerification", "required"));
    }

    /**
     * URL-safe alphabet without line breaks or '=' padding, the base64url form WebAuthn fields
     * use.
     */
    private static String base64Url(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
