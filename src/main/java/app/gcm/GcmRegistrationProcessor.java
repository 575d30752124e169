package app.gcm;

/**
 * Callbacks for the outcome of push registration.
 */
public interface GcmRegistrationProcessor {

    /**
     * reportTokenChange is true for a freshly fetched token and false for a stored one.
     */
    public void onRegistered(final String token, final boolean reportTokenChange);

    public void onError(final String error);
}
