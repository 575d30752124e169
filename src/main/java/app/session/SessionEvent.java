package app.session;

/**
 * A change of the login state of the session.
 */
public class SessionEvent {
    public final boolean loggedIn;

    public SessionEvent(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
