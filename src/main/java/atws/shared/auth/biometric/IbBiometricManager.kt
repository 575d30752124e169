package atws.shared.auth.biometric

import resources.AndroidResources
import app.util.AppContextHolder
import app.resources.StringIds
import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import atws.shared.app.Analytics
import atws.shared.persistent.ConfigStorage
import control.AllowedFeatures
import fallback.FallbackAuth
import auth.AuthCallback
import app.logging.Logger
import app.tst.access.AuthDialogHelper

/**
 * Creates Biometric Prompt and runs authentication logic.
 * The prompt is hosted by a FragmentActivity or a Fragment.
 */
class IbBiometricManager {
    private val logger = Logger("IbBiometricManager->")
    private var biometricPrompt: BiometricPrompt? = null
    private var promptInfo: BiometricPrompt.PromptInfo? = null
    private var fallbackAuth: AuthDialogHelper? = null
    private val callBack: AuthCallback

    @JvmOverloads
    constructor(activity: FragmentActivity, callBack: AuthCallback, authToUse: AUTHENITATORS_TO_USE = AUTHENITATORS_TO_USE.ALL) : this(activity, activity.supportFragmentManager, callBack, authToUse, { ibAuthenticationCallback -> BiometricPrompt(activity, ibAuthenticationCallback) })

    /**
     * Uses childFragmentManager so the fallback dialog belongs to the fragment. requireContext()
     * throws if the fragment is not attached.
     */
    constructor(fragment: Fragment, callBack: AuthCallback, authToUse: AUTHENITATORS_TO_USE) : this(fragment.requireContext(), fragment.childFragmentManager, callBack, authToUse, { ibAuthenticationCallback -> BiometricPrompt(fragment, ibAuthenticationCallback) })

    private constructor(ctx: Context,
                        fragmentManager: FragmentManager,
                        biometricCallback: AuthCallback,
                        authToUse: AUTHENITATORS_TO_USE,
                        createBiometricPrompt: (ibAuthenticationCallback: IbAuthenticationCallback) -> BiometricPrompt) {
        callBack = biometricCallback
        // When the feature is off, the built-in API is never queried and the fallback dialog is
        // always used.
        if (isBiometricAllowed()) {
            try {
                val allowedAuthenticators = authenticatorsFor(authToUse)
                val biometricManager = BiometricManager.from(ctx)
                val status = biometricManager.canAuthenticate(allowedAuthenticators)
                // Any other status, such as no hardware, none enrolled or security update
                // required, leaves the prompt null and selects the fallback below.
                if (status == BiometricManager.BIOMETRIC_SUCCESS) {
                    // The prompt is built through the lambda only after canAuthenticate reports
                    // success. No BiometricPrompt is created when the device cannot use the
                    // requested authenticators.
                    biometricPrompt = createBiometricPrompt(IbAuthenticationCallback())
                    promptInfo = createPromptInfo(allowedAuthenticators)
                }
            } catch (e: Exception) {
                // Library exceptions are logged and swallowed. Construction still completes and
                // falls back to AuthDialogHelper.
                logger.warning("Failed to initialize Build-in BiometricManager")
                Analytics.logEvent(Analytics.Event.CRASH, e, mapOf(Analytics.Param.METHOD.id() to Analytics.sanitize(ConfigStorage.instance.uname), Analytics.Param.ERROR.id() to "Biometric Library: %s".format(e)))
            }
        } else {
            logger.log("Biometric is not allowed", true)
        }
        // in case where biometry still not ready use other means of authentication:
        if (biometricPrompt == null || promptInfo == null) {
            fallbackAuth = AuthDialogHelper(fragmentManager, biometricCallback)
            // Both are cleared so that a prompt built before a later step threw is never used.
            // After construction either the prompt pair or fallbackAuth is set, never both.
            biometricPrompt = null
            promptInfo = null
        }
    }

    /**
     * [allowedAuthenticators] may be:
     *
     * [BiometricManager.Authenticators.BIOMETRIC_STRONG]
     *
     * [BiometricManager.Authenticators.BIOMETRIC_WEAK]
     *
     * [BiometricManager.Authenticators.DEVICE_CREDENTIAL]
     */
    private fun createPromptInfo(allowedAuthenticators: Int): BiometricPrompt.PromptInfo {
        return BiometricPrompt.PromptInfo.Builder().apply {
            setTitle(AndroidResources.getString(StringIds.biometric_prompt_title))
            setSubtitle(AndroidResources.getString(StringIds.biometric_prompt_subtitle))
            // Lets passive biometrics such as face succeed without an extra confirm tap. The
            // system treats this as a hint.
            setConfirmationRequired(false)
            setAllowedAuthenticators(allowedAuthenticators)
            // Setting a negative button is not allowed when device credential authentication is allowed.
            if (allowedAuthenticators and DEVICE_CREDENTIAL != DEVICE_CREDENTIAL) {
                setNegativeButtonText(AndroidResources.getString(StringIds.biometric_prompt_negative))
            }
        }.build()
    }

    /**
     * Shows the biometric prompt, or the fallback authentication when the prompt is not available.
     */
    fun startAuthentication() {
        try {
            val bio = biometricPrompt
            val info = promptInfo
            if (bio != null && info != null) {
                bio.authenticate(info)
            } else {
                // The constructor guarantees fallbackAuth is set whenever either prompt field is
                // null.
                fallbackAuth?.start()
            }
        } catch (e: SecurityException) {
            // Only SecurityException is caught. It is reported as an unexpected error (false) with
            // the exception message, which may be null.
            callBack.onAuthError(e.message, callBack.authData(), false)
        }
    }

    inner class IbAuthenticationCallback : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            // ERROR_LOCKOUT_PERMANENT, ERROR_CANCELED and hardware errors fall outside this set
            // and are reported with expectedError false.
            val expectedError =
                    //if user has fingerprint properly configured and it is allowed to use both Biometric or non-biometric protected tokens then it is expected that any error related
                    //to incorrect biometric or cancel operation would simply invoke fallback (using non-biometric protected tokens)
                    errorCode == BiometricPrompt.ERROR_LOCKOUT ||
                            errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                            errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
            val log = if (expectedError)
                "Expected error allowed go with non-biometric protected tokens:$errString,code=$errorCode"
            else
                "Auth error:$errString,code=$errorCode"
            if (expectedError) logger.info(log) else logger.err(log)
            callBack.onAuthError(errString.toString(), callBack.authData(), expectedError)
        }

        override fun onAuthenticationFailed() {
            // The user's biometric input was not recognized. The prompt is not dismissed to allow another attempt, so no UI-callbacks here.
            logger.warning("onAuthenticationFailed")
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {

            // The name is used only for the log line below.
            val authenticationType = when (result.authenticationType) {
                BiometricPrompt.AUTHENTICATION_RESULT_TYPE_UNKNOWN -> "\"Unknown type\""
                BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL -> "\"Device Credentials(PIN, Pattern, etc)\""
                BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC -> "\"Biometrics\""
                else -> "Undefined auth type:${result.authenticationType}"
            }
            logger.log("Auth succeeded with $authenticationType", true)
            // AUTHENTICATION_RESULT_TYPE_UNKNOWN and any unlisted type take the credential branch,
            // so only a confirmed biometric result reaches onBiometricAuthSucceeded.
            if (result.authenticationType == BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC) {
                // allow use of encrypted data (contaminated by biometry)
                callBack.onBiometricAuthSucceeded(callBack.authData())
            } else {
                // prevent use of encrypted data contaminated by biometry (cause we don't know who used device)
                callBack.onCredentialAuthSucceeded(callBack.authData())
            }
        }
    }

    /**
     * Defines whether any authenticators or only biometric ones should be used.
     */
    enum class AUTHENITATORS_TO_USE {ALL, BIOMETRY_ONLY}

    companion object {

        fun describeCanAuthenticate(authenticators: Int): String {
            val biometricManager = BiometricManager.from(AppContextHolder.instance().context())
            return when (val canAuthenticate = biometricManager.canAuthenticate(authenticators)) {
                BiometricManager.BIOMETRIC_SUCCESS -> "succeeded"
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "no hw available"
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "none enrolled"
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "no hardware"
                BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "security update required"
                // Unsupported and unknown status share one description.
                BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED, BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> "biometry unsupported"
                else -> "unknown"
            }
        }

        @JvmStatic
        fun describeStatus(): String {
            // Each authenticator class is queried on its own, so the combined masks used by
            // authenticatorsFor are not reported here.
            return "Biometrics status->" +
                    "Strong:${describeCanAuthenticate(BIOMETRIC_STRONG)}, " +
                    "Weak:${describeCanAuthenticate(BIOMETRIC_WEAK)}, " +
                    "Device credential (PIN, pattern, or password):${describeCanAuthenticate(DEVICE_CREDENTIAL)}"
        }

        /**
         * Is the built-in biometric API allowed to be used.
         */
        @JvmStatic
        fun isBiometricAllowed() = AllowedFeatures.isBiometricSimulationAllowed()

        /**
         * Can device authenticate using biometric and/or other secure means (for example draw one's pattern)
         */
        @JvmStatic
        fun canUseAnyAuth(): Boolean {
            // When the built-in API is not allowed, the answer comes from FallbackAuth, matching
            // the constructor's choice of AuthDialogHelper.
            return if (!isBiometricAllowed()) FallbackAuth.isAnyAuthAvailable() else BiometricManager.from(AppContextHolder.instance().context()).canAuthenticate(authenticatorsFor(AUTHENITATORS_TO_USE.ALL)) == BiometricManager.BIOMETRIC_SUCCESS
        }

        /**
         * Biometrics can stand in for a PIN here (see canUseBiometricOnly).
         */
        @JvmStatic
        fun isBiometricAvailable(): Boolean = canUseBiometricOnly()

        /**
         * Can device authenticate using biometrics only.
         */
        @JvmStatic
        fun canUseBiometricOnly(): Boolean {
            // Same split as canUseAnyAuth, with BIOMETRIC_WEAK alone when the built-in API is
            // allowed.
            return if (!isBiometricAllowed()) FallbackAuth.isBiometricAvailable() else BiometricManager.from(AppContextHolder.instance().context()).canAuthenticate(authenticatorsFor(AUTHENITATORS_TO_USE.BIOMETRY_ONLY)) == BiometricManager.BIOMETRIC_SUCCESS
        }

        /**
         * ALL maps to BIOMETRIC_WEAK or DEVICE_CREDENTIAL, and BIOMETRY_ONLY maps to
         * BIOMETRIC_WEAK. BIOMETRIC_STRONG is never requested, and a weak request is also met by
         * strong sensors.
         */
        private fun authenticatorsFor(authToUse: AUTHENITATORS_TO_USE): Int {
            return if (authToUse == AUTHENITATORS_TO_USE.ALL)
                BIOMETRIC_WEAK or DEVICE_CREDENTIAL
            else BIOMETRIC_WEAK
        }
    }
}
