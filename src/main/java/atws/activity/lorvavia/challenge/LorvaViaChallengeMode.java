/*
 * Challenge modes, each with a flag for whether it logs in and one for whether its challenge comes
 * from the server; in every mode the two flags hold the same value. Fragments store a mode by its
 * ordinal, so the declaration order matters.
 */
package atws.activity.lorvavia.challenge;

public enum LorvaViaChallengeMode {
    PIN(true, true),
    PIN_SEAMLESS(true, true),
    PIN_AND_CHALLENGE(false, false),
    CONTACT_US_PIN(false, false),
    PUSHLESS_CHALLENGE(true, true);

    private final boolean m_doLogin;
    private final boolean m_challengeDeliveredFromServer;

    LorvaViaChallengeMode(boolean doLogin, boolean challengeDeliveredFromServer) {
        m_doLogin = doLogin;
        m_challengeDeliveredFromServer = challengeDeliveredFromServer;
    }


    public boolean challengeDeliveredFromServer() {
        return m_challengeDeliveredFromServer;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean doLogin() {
        return m_doLogin;
    }
}
