package control;

import app.strings.LocalizedStrings;

/**
 * Errors that end an established session.
 */
public abstract class SessionErrorReason {

    /** The server no longer answers or the session expired on the server. */
    public static final ErrorReason CONNECTION_LOST =
            new ErrorReason(501, LocalizedStrings.getString(LocalizedStrings.connectionLost), "session lost");
}
