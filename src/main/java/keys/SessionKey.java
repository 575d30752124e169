package keys;

import app.studies.StudyProfile;

import java.util.Objects;

/**
 * Key of the trading session that a quote row follows: the session of its market data with the
 * security type of its contract. Equal keys share one session.
 */
public final class SessionKey {

    private final StudyProfile session;
    private final String secType;

    public SessionKey(StudyProfile session, String secType) {
        this.session = session;
        this.secType = secType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SessionKey)) {
            return false;
        }
        SessionKey other = (SessionKey) o;
        return Objects.equals(session, other.session) && Objects.equals(secType, other.secType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(session, secType);
    }

    @Override
    public String toString() {
        return "SessionKey[" + session + ";" + secType + "]";
    }
}
