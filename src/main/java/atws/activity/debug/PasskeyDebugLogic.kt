/*
 * Drives a debug screen that tries out passkey and credential flows through the Android Credential
 * Manager. Three buttons start one of three actions: creating a passkey from fields typed into a
 * dialog, signing in through PasskeyAuthManager, or asking for either a passkey or a saved
 * password. Each action runs as a coroutine through launchOperation. That method keeps one shared
 * job and disables the buttons until the job ends. Each action reports its outcome as a status
 * string, shown in the status view and logged, and throws only when it is cancelled. dispose
 * cancels the running job and removes the click listeners.
 */
package atws.activity.debug

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPasswordOption
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PasswordCredential
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialCustomException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialInterruptedException
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.lifecycleScope
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.auth.passkey.PasskeyAuthManager
import atws.shared.util.BaseUIUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import java.security.SecureRandom
import java.util.Base64
import kotlin.coroutines.resume
import utils.PrefixedLogger2

/**
 * Button lookups are used only through safe calls, so a layout without one of them leaves that
 * action unbound. statusView is declared non-null, so the layout must contain tvStatus or
 * construction fails.
 */
class PasskeyDebugLogic(
    view: View,
    baseFragment: BaseFragment<*>
) {

    /**
     * Holds the single operation in flight. launchOperation checks it to refuse overlapping runs,
     * and dispose cancels it.
     */
    private var job: Job? = null

    private val fragment = baseFragment

    /**
     * Created from the activity at construction time, so the fragment must already be attached,
     * because requireActivity throws otherwise.
     */
    private val credentialManager = CredentialManager.create(fragment.requireActivity())

    private val logger = PrefixedLogger2("PasskeyDebugLogic")

    private val statusView: TextView = view.findViewById(R.id.tvStatus)
    private val createPasskeyButton = view.findViewById<View>(R.id.createPasskey)
    private val signInPasskeyButton = view.findViewById<View>(R.id.signInPasskey)
    private val getCredentialsButton = view.findViewById<View>(R.id.getCredentials)


    /**
     * Listeners are bound at once, so the buttons respond as soon as the object exists.
     */
    init {
        bindClickListeners()
    }


    private fun onSignInClick(view: View) {
        launchOperation { signIn() }
    }

    private fun onGetCredentialsClick(view: View) {
        launchOperation { getCredential2() }
    }

    private fun onCreatePasskeyClick(view: View) {
        val builder = BaseUIUtil.createDialogBuilder(fragment.activity)

        val userIdInput = EditText(builder.context).apply {
            hint = "User Id"
            setText("user123")
        }

        val userNameInput = EditText(builder.context).apply {
            hint = "User Name"
            setText("demo.account@mail.example")
        }

        val displayNameInput = EditText(builder.context).apply {
            hint = "Display Name"
            setText("Demo Account Holder")
        }

        // The inflated layout serves only as a ViewGroup container. Its own children are removed
        // so that the dialog shows just the three fields. The cast throws if the layout's root is
        // not a ViewGroup.
        val container = LayoutInflater.from(builder.context)
            .inflate(R.layout.position_data_new, null) as ViewGroup

        container.removeAllViews()
        container.addView(userIdInput)
        container.addView(userNameInput)
        container.addView(displayNameInput)

        val dialog = builder.setView(container)
            .setTitle("Provide data for Passkey")
            .create()

        // The button is set on the created dialog rather than on the builder, so the listener can
        // refer to the dialog it has to dismiss.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Create Passkey") { _, _ ->
            onCreatePasskeyConfirmed(dialog, userIdInput, userNameInput, displayNameInput)
        }

        dialog.show()
    }

    private fun onCreatePasskeyConfirmed(
        dialog: AlertDialog,
        userIdInput: EditText,
        userNameInput: EditText,
        displayNameInput: EditText
    ) {
        // Inputs are trimmed before use. If an operation is already running, launchOperation only
        // shows a status message, yet the dialog is still dismissed and the typed values are
        // dropped.
        launchOperation {
            createPasskey(userIdInput.text.toString().trim(), userNameInput.text.toString().trim(), displayNameInput.text.toString().trim())
        }
        dialog.dismiss()
    }

    /**
     * Authenticate (sign in) using a passkey.
     * Suspend function that waits for the callback result.
     */
    private suspend fun signIn(): String = suspendCancellableCoroutine { continuation ->
        val challenge = generateChallenge()
        // A fresh manager is used for each sign-in. Every callback path resumes with a status
        // string, so errors and cancellations by the user finish the operation normally instead of
        // throwing.
        val manager = PasskeyAuthManager()

        manager.authenticate(
            getFragment().requireActivity(),
            buildAuthRequestJson(challenge),
            object : PasskeyAuthManager.Callback {
                override fun onSuccess(assertionJson: String) {
                    logger.log("Signed in with passkey: $assertionJson")
                    continuation.resume("Signed in successfully!")
                }

                override fun onError(errorMessage: String) {
                    logger.err("Error signing in: $errorMessage")
                    continuation.resume("Error: $errorMessage")
                }

                override fun onCancelled() {
                    continuation.resume("Sign-in cancelled")
                }
            }
        )
    }

    private fun showStatus(message: String) {
        statusView.text = message
        logger.log("Status: $message")
    }

    /**
     * The challenge is already base64url text. The user id is base64url-encoded from its UTF-8
     * bytes, so neither needs JSON escaping. The name and display name go through
     * JSONObject.quote, so quotes or backslashes in user input cannot break the JSON.
     */
    private fun buildRegistrationRequestJson(
        challenge: String,
        userId: String,
        userName: String,
        displayName: String
    ): String {
        return """
        {
          "challenge": "$challenge",
          "rp": {
            "name": "Sample Trading App",
            "id": "rp-host.example"
          },
          "user": {
            "id": "${base64UrlEncode(userId)}",
            "name": ${JSONObject.quote(userName)},
            "displayName": ${JSONObject.quote(displayName)}
          },
          "pubKeyCredParams": [
            {
              "type": "public-key",
              "alg": -7
            },
            {
              "type": "public-key",
              "alg": -257
            }
          ],
          "timeout": 60000,
          "attestation": "none",
          "authenticatorSelection": {
            "authenticatorAttachment": "platform",
            "requireResidentKey": true,
            "residentKey": "required",
            "userVerification": "required"
          }
        }
        """.trimIndent()
    }

    /**
     * The rpId here must match the rp id in the registration request, or passkeys created by
     * createPasskey are not offered at sign-in. The two literals must be changed together.
     */
    private fun buildAuthRequestJson(challenge: String): String {
        return """
        {
          "challenge": "$challenge",
          "timeout": 60000,
          "rpId": "rp-host.example",
          "userVerification": "required"
        }
        """.trimIndent()
    }

    private suspend fun createPasskey(
        userId: String,
        userName: String,
        displayName: String
    ): String {
        // Credential Manager failures are turned into text by describeCreateError.
        // CancellationException is caught before the general Exception branch and rethrown, so
        // cancelling the job ends the coroutine instead of being reported as an error string.
        return try {
            // Create challenge
            val challenge = generateChallenge()

            // Build the registration request JSON
            val requestJson = buildRegistrationRequestJson(
                challenge = challenge,
                userId = userId,
                userName = userName,
                displayName = displayName
            )

            // Malformed text makes the JSONObject constructor throw JSONException. The general
            // Exception branch catches it and returns "Error: ..." before any request is sent.
            JSONObject(requestJson) // Validates JSON

            val createPublicKeyCredentialRequest = CreatePublicKeyCredentialRequest(requestJson)

            // Create the passkey
            val result = credentialManager.createCredential(
                fragment.requireActivity(),
                createPublicKeyCredentialRequest
            )

            // Handle success
            if (result is CreatePublicKeyCredentialResponse) {
                val responseJson = result.registrationResponseJson
                logger.log("Passkey created: $responseJson")
                "Passkey created successfully!"
            } else {
                "Unknown response type"
            }
        } catch (e: CreateCredentialException) {
            describeCreateError(e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.err("Error creating passkey", e)
            "Error: ${e.message}"
        }
    }

    /**
     * Cancelling the job still runs the finally block in launchOperation, which re-enables the
     * buttons. The listeners are then cleared, so later clicks do nothing.
     */
    fun dispose() {
        job?.cancel()
        job = null
        createPasskeyButton?.setOnClickListener(null)
        signInPasskeyButton?.setOnClickListener(null)
        getCredentialsButton?.setOnClickListener(null)
    }

    /**
     * For example, "user123" is 7 UTF-8 bytes, which become 10 base64url characters because
     * padding is dropped.
     */
    private fun base64UrlEncode(input: String): String {
        return Base64.getUrlEncoder().withoutPadding()
            .encodeToString(input.toByteArray(Charsets.UTF_8))
    }

    private fun generateChallenge(): String {
        val secureRandom = SecureRandom()
        // Yields 32 bytes, which encode to 43 base64url characters without padding. A new
        // challenge is made for every request and is not stored here.
        val challengeBytes = secureRandom.generateSeed(32)
        return Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(challengeBytes)
    }

    /**
     * Used by signIn to reach the activity that PasskeyAuthManager needs.
     */
    fun getFragment(): BaseFragment<*> {
        return fragment
    }

    /**
     * Puts a passkey option and a password option in one request, so the system picker can offer
     * either kind. Error handling follows createPasskey, except that unexpected exceptions are not
     * logged.
     */
    private suspend fun getCredential2(): String {
        return try {
            val challenge = generateChallenge()

            val getPublicKeyCredentialOption: CredentialOption = GetPublicKeyCredentialOption(
                buildAuthRequestJson(challenge)
            )

            val getCredentialOption = GetPasswordOption()

            val getCredentialRequest = GetCredentialRequest(
                listOf(
                    getPublicKeyCredentialOption,
                    getCredentialOption
                )
            )

            val result = credentialManager.getCredential(
                fragment.requireActivity(),
                getCredentialRequest
            )

            // For a passkey only its type is shown. For a password, the credential id is shown.
            when (val credential = result.credential) {
                is PublicKeyCredential -> "Selected passkey: { type= ${credential.type}}"

                is PasswordCredential -> "Selected password: ${credential.id}"

                else -> "Unknown credential type"
            }

        } catch (e: GetCredentialException) {
            describeGetError(e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "Error: ${e.message}"
        }
    }

    /**
     * Logs the full exception first, then maps known subclasses to short messages. Any other
     * subclass falls to the else branch with its class name, type and message.
     */
    private fun describeCreateError(e: CreateCredentialException): String {
        logger.err("Create credential failed [${e.javaClass.simpleName}] type=${e.type}", e)
        return when (e) {
            is CreateCredentialCancellationException -> "User cancelled passkey creation"
            is CreateCredentialInterruptedException -> "Passkey creation interrupted"
            is CreateCredentialProviderConfigurationException -> "Provider config error: ${e.message}"
            is CreateCredentialUnknownException -> "Unknown error: ${e.message}"
            is CreateCredentialCustomException -> "Custom error: ${e.type}"
            else -> "Error [${e.javaClass.simpleName}]: type=${e.type} msg=${e.message}"
        }
    }

    /**
     * Same pattern as describeCreateError. NoCredentialException covers the case where neither the
     * passkey option nor the password option has a matching credential.
     */
    private fun describeGetError(e: GetCredentialException): String {
        logger.err("Get credential failed [${e.javaClass.simpleName}] type=${e.type}", e)
        return when (e) {
            is GetCredentialCancellationException -> "User cancelled credential selection"
            is GetCredentialInterruptedException -> "Credential retrieval interrupted"
            is NoCredentialException -> "No credentials found. Create one first!"
            is GetCredentialProviderConfigurationException -> "Provider config error: ${e.message}"
            is GetCredentialUnknownException -> "Unknown error: ${e.message}"
            is GetCredentialUnsupportedException -> "Credential type not supported"
            else -> "Error [${e.javaClass.simpleName}]: type=${e.type} msg=${e.message}"
        }
    }

    /**
     * Runs one operation at a time on the activity's lifecycleScope, so it is cancelled when the
     * activity is destroyed. The result is shown only when the operation returns normally. The
     * finally block re-enables the buttons after success, exception or cancellation.
     */
    private fun launchOperation(operation: suspend () -> String) {
        if (job?.isActive == true) {
            showStatus("Operation already in progress, please wait...")
            return
        }

        // If the fragment is detached, the method returns before disabling the buttons, so nothing
        // stays stuck in the busy state.
        val activity = fragment.activity ?: return

        setButtonsBusy(true)

        // lifecycleScope runs on the main dispatcher, so showStatus and setButtonsBusy can safely
        // update the views from inside the coroutine.
        job = activity.lifecycleScope.launch {
            try {
                val result = operation()
                showStatus(result)
            } finally {
                setButtonsBusy(false)
            }
        }
    }

    /**
     * Safe calls let a layout that lacks a button still toggle the others.
     */
    private fun setButtonsBusy(busy: Boolean) {
        createPasskeyButton?.isEnabled = !busy
        signInPasskeyButton?.isEnabled = !busy
        getCredentialsButton?.isEnabled = !busy
    }

    /**
     * Bind click listeners of the three action buttons
     */
    private fun bindClickListeners() {
        createPasskeyButton?.setOnClickListener { onCreatePasskeyClick(it) }
        signInPasskeyButton?.setOnClickListener { onSignInClick(it) }
        getCredentialsButton?.setOnClickListener { onGetCredentialsClick(it) }
    }


}
