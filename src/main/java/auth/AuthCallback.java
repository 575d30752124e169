package auth;

/**
 * Receives the end of a local authentication (fingerprint or device credential prompt, or the
 * token PIN): a failure, a fingerprint success or a PIN success, each with the uid of the request
 * it answers. An implementer overrides getUid, onLoadError, onTstTokenLoaded and
 * onTstPinTokenLoaded; the other names are the ones the prompts call, and lead there.
 */
public interface AuthCallback {
    long getUid();

    /**
     * @param errorMessageId the reason's code (0 when the prompt gives none)
     * @param silentError    the failure was expected (the user cancelled, another way may follow)
     */
    void onLoadError(int errorMessageId, String errorMessage, long uid, boolean silentError);

    void onTstTokenLoaded(long uid);

    void onTstPinTokenLoaded(long uid);

    default void onLoadTokens(String errorMessage, long uid, boolean silentError) {
        onLoadError(0, errorMessage, uid, silentError);
    }

    default long authData() {
        return getUid();
    }

    default void onAuthFailed(int errorCode, String errorMessage, long uid, boolean silentError) {
        onLoadError(errorCode, errorMessage, uid, silentError);
    }

    default void onAuthError(String errorMessage, long uid, boolean expectedError) {
        onLoadError(0, errorMessage, uid, expectedError);
    }

    default void onFingerprintSucceeded(long uid) {
        onTstTokenLoaded(uid);
    }

    default void onBiometricAuthSucceeded(long uid) {
        onTstTokenLoaded(uid);
    }

    default void onPinSucceeded(long uid) {
        onTstPinTokenLoaded(uid);
    }

    default void onCredentialAuthSucceeded(long uid) {
        onTstPinTokenLoaded(uid);
    }
}
