/*
 * Fetches a passkey assertion through the Credential Manager and reports the outcome through a
 * three-way Callback: success with the response JSON, error with a localized message, or
 * cancellation. authenticate stores its CancellationSignal in a field so cancel can abort the
 * pending request, and both result paths clear that field. authenticateSWCR first pulls the
 * "publicKey" object out of a wrapper JSON and passes it to authenticate, or reports an error.
 */
package atws.shared.auth.passkey

import resources.AndroidResources
import app.resources.StringIds
import android.app.Activity
import android.os.CancellationSignal
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.connection.auth2.AuthenticationHandler
import org.json.JSONException
import org.json.JSONObject
import app.logging.Logger

/**
 * Manages passkey (WebAuthn platform authenticator) operations through the Credential Manager API.
 * Provides Activity-based passkey authentication that presents the system passkey UI for assertion.
 * Handles cancellation detection for passkey-specific scenarios, SWCR challenge parsing
 * and cancelling a pending request via [cancel].
 */
class PasskeyAuthManager {
    /**
     * Each finished request ends in one of these methods; authenticate delivers them on the
     * activity's main executor.
     */
    interface Callback {
        fun onSuccess(responseJson: String)
        fun onError(message: String)
        fun onCancelled()
    }

    private val logger = Logger(LOG_TAG)
    private var cancellationSignal: CancellationSignal? = null

    /**
     * Catches cancellations that arrive as other exception types: true when either message
     * contains the cancel text, ignoring case; null messages are dropped, so an exception with no
     * message never counts as a cancellation.
     */
    private fun isCancellation(e: GetCredentialException): Boolean {
        val errorMessage = e.errorMessage
        val localizedMessage = e.localizedMessage
        return listOfNotNull(errorMessage, localizedMessage).any { it.contains(USER_CANCELLED_MESSAGE, ignoreCase = true) }
    }

    fun authenticate(activity: Activity, challengeJson: String, callback: Callback) {
        // The challenge JSON is written to the log only when debug logging is on.
        if (AuthenticationHandler.isDebugLogging()) {
            logger.log("Starting passkey authentication::$challengeJson", true)
        }

        val credentialManager = CredentialManager.create(activity)
        val getPublicKeyCredentialOption = GetPublicKeyCredentialOption(challengeJson)
        val request = GetCredentialRequest(listOf(getPublicKeyCredentialOption))

        val signal = CancellationSignal()
        // Stored so cancel() can reach this request; a second authenticate call overwrites it, so
        // cancel then reaches only the latest request.
        cancellationSignal = signal

        credentialManager.getCredentialAsync(activity, request, signal, activity.mainExecutor, object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
            override fun onResult(result: GetCredentialResponse) {
                // Cleared so a later cancel() does nothing once the request has finished.
                cancellationSignal = null
                val credential = result.credential
                if (credential is PublicKeyCredential) {
                    logger.debug("Passkey authentication succeeded")
                    callback.onSuccess(credential.authenticationResponseJson)
                } else {
                    logger.warning("Unexpected credential type received")
                    callback.onError(AndroidResources.getString(StringIds.passkey_auth_failed))
                }
            }

            override fun onError(e: GetCredentialException) {
                cancellationSignal = null
                // The typed exceptions are checked before the message-based test, so only
                // unmatched types fall through to isCancellation; anything else becomes a generic
                // failure.
                when {
                    e is NoCredentialException -> {
                        logger.info("No passkeys available for this RP")
                        callback.onError(AndroidResources.getString(StringIds.passkey_no_credentials))
                    }
                    e is GetCredentialCancellationException -> {
                        logger.info("User cancelled passkey authentication")
                        callback.onCancelled()
                    }
                    isCancellation(e) -> {
                        logger.info("Passkey cancel detected via fallback (${e.javaClass.simpleName}, type=${e.type}, message=${e.message})")
                        callback.onCancelled()
                    }
                    else -> {
                        logger.logError("Passkey authentication failed", e)
                        callback.onError(AndroidResources.getString(StringIds.passkey_auth_failed))
                    }
                }
            }
        })
    }

    fun authenticateSWCR(activity: Activity, challengeJson: String, callback: Callback) {
        // Example: {"publicKey":{...}} yields the inner object as a string; a missing key or
        // non-object value gives null from optJSONObject, and malformed JSON gives null through
        // the catch.
        val publicKeyJson = try {
            JSONObject(challengeJson).optJSONObject(PUBLIC_KEY)?.toString()
        } catch (e: JSONException) {
            logger.logException(e)
            null
        }
        if (publicKeyJson != null) {
            authenticate(activity, publicKeyJson, callback)
        } else {
            callback.onError(AndroidResources.getString(StringIds.passkey_auth_failed))
        }
    }

    /**
     * Does nothing when no request is pending, and clearing the field makes a repeated call do
     * nothing.
     */
    fun cancel() {
        cancellationSignal?.cancel()
        cancellationSignal = null
    }

    companion object {
        private const val LOG_TAG = "PasskeyAuthManager"
        private const val PUBLIC_KEY = "publicKey"
        /**
         * Matched as a substring of exception messages by isCancellation.
         */
        private const val USER_CANCELLED_MESSAGE = "User canceled the request"
    }
}
