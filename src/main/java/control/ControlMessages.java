package control;

import app.strings.LocalizedStrings;

/**
 * Errors the session reports from the authentication, for the login screens.
 */
public abstract class ControlMessages {

    /** The server's config asks for a password login, but the credentials hold no password. */
    public static final ErrorReason PASSWORD_MISSING = new ErrorReason(302, LocalizedStrings.getString(LocalizedStrings.invalidUsrOrPwd), "password missing");
}
