/*
 * Describes why a connection or login failed: a LogEntry with a numeric code, a localized user
 * message and a report title, plus a retryable flag and an optional detail. Shared constants cover
 * the common cases. fromAuthCode maps authentication error codes onto those constants or onto new
 * instances. isRetryable combines the flag with the code and the message, so the flag alone does
 * not decide a retry.
 */
package control;

import app.logging.LogEntry;
import app.logging.StringUtils;
import app.strings.LocalizedStrings;
import com.connection.auth2.AuthenticationProtocol;
import utils.CommonUtils2;

public class ErrorReason extends LogEntry {
    /**
     * SILENT is built non-retryable with an empty message; isRetryable also rejects anything that
     * has its code 90 or an empty message.
     */
    public static final ErrorReason SILENT = new ErrorReason(90, "", "silent", false);
    /**
     * These static finals call LocalizedStrings once, at class initialization, and keep the
     * strings returned at that moment.
     */
    public static final ErrorReason UNKNOWN = new ErrorReason(100, LocalizedStrings.getString(LocalizedStrings.unknownError), "unknown");
    public static final ErrorReason READ_ONLY_FAILED = new ErrorReason(200, LocalizedStrings.getString(LocalizedStrings.expressLoginFailed), "read-only failed");
    public static final ErrorReason TST_FAILED = new ErrorReason(201, LocalizedStrings.getString(LocalizedStrings.tstLoginFailed), "TST failed");

    public static final ErrorReason GENERAL_LOGIN_FAILED = new ErrorReason(301, LocalizedStrings.getString(LocalizedStrings.loginFailed), "General Login Failed");
    public static final ErrorReason INVALID_CREDENTIALS = new ErrorReason(300, LocalizedStrings.getString(LocalizedStrings.invalidUsrOrPwd), "invalid username or pwd");
    public static final ErrorReason DISCONNECTED_BY_CONCURRENT = new ErrorReason(400, LocalizedStrings.getString(LocalizedStrings.disconnectedByConcurrent), "disconnected by concurrent session");
    public static final ErrorReason CONNECTION_LOST = new ErrorReason(500, LocalizedStrings.getString(LocalizedStrings.connectionLost), "connection lost");
    public static final ErrorReason SECURE_CONNECT_FAILED = new ErrorReason(510, LocalizedStrings.getString(LocalizedStrings.unableToEstablishSecureConnect), "secure connect failed");
    public static final ErrorReason CERTIFICATE_NOT_VALID = new ErrorReason(520, LocalizedStrings.getString(LocalizedStrings.certificateNotYetValidSystemTimePossiblyOff), "certificate is not valid");
    public static final ErrorReason CERTIFICATE_EXPIRED = new ErrorReason(530, LocalizedStrings.getString(LocalizedStrings.certificateExpiredSystemTimePossiblyOff), "certificate expired");
    public static final ErrorReason TIMEOUT = new ErrorReason(600, LocalizedStrings.getString(LocalizedStrings.failedByTimeout), "timeout");

    /**
     * Raw flag from the constructor; read it through isRetryable, which adds more conditions.
     */
    public final boolean retryable;

    /**
     * Optional extra text; null unless it is passed to the five-argument constructor.
     */
    public final String detail;

    /**
     * Wraps an earlier failure. Code and title come from it, or from UNKNOWN when it is null, and
     * the message is prefix followed by its message. For example, prefix "Retry: " with a null
     * reason gives code 100 and the message "Retry: ". The result is always built retryable.
     */
    public ErrorReason(LogEntry lastFailedReason, String prefix) {
        this(
                lastFailedReason == null ? UNKNOWN.getCode() : lastFailedReason.getCode(),
                prefix + (lastFailedReason == null ? "" : lastFailedReason.getMessage()),
                (lastFailedReason == null ? UNKNOWN : lastFailedReason).getTitle(),
                true
        );
    }

    /**
     * Uses code 100, the same as UNKNOWN, and reuses the message as the report text; retryable.
     */
    public ErrorReason(String message) {
        this(100, message, message, true);
    }

    public ErrorReason(String message, String reportMessage) {
        this(100, message, reportMessage, true);
    }

    public ErrorReason(int code, String message, String reportMessage) {
        this(code, message, reportMessage, true);
    }

    public ErrorReason(int code, String message, String reportMessage, boolean retryable) {
        this(code, message, reportMessage, retryable, null);
    }

    public ErrorReason(int code, String message, String reportMessage, boolean retryable, String detail) {
        super(code, message, reportMessage);
        this.retryable = retryable;
        this.detail = detail;
    }

    /**
     * Switching on a null enum throws NullPointerException before any case runs. TST_LOGIN_FAILED
     * shares SILENT's result. Any code without a case falls out of the switch, is logged and
     * becomes UNKNOWN.
     */
    public static ErrorReason fromAuthCode(AuthenticationProtocol.AuthenticationErrorCode code) {
        switch (code) {
            case DISCONNECTED_BY_CONCURRENT:
                return ErrorReason.DISCONNECTED_BY_CONCURRENT;
            case READ_ONLY_LOGIN_FAILED:
                return ErrorReason.READ_ONLY_FAILED;
            case TST_LOGIN_FAILED:
            case SILENT:
                return ErrorReason.SILENT;
            case INCORRECT_SECURITY_CODE:
                // Each of these cases builds a new retryable instance with code 100 on every call.
                // The two wrong-code cases share one report text.
                return new ErrorReason(LocalizedStrings.getString(LocalizedStrings.incorrectSecurityCode), "auth:incorrect security code");
            case INCORRECT_MOBILE_AUTH_APP_CODE:
                return new ErrorReason(LocalizedStrings.getString(LocalizedStrings.incorrectMobileAuthAppCode), "auth:incorrect security code");
            case SECURE_CODE_CARD_HAS_EXPIRED:
                return new ErrorReason(LocalizedStrings.getString(LocalizedStrings.secureCodeCardHasExpired), "auth:security code card hs expired");
            case INTERNAL_ERROR:
                return new ErrorReason(LocalizedStrings.getString(LocalizedStrings.authError), "auth:internal error");
        }
        CommonUtils2.logError("ErrorReason: unknown error code=" + code);
        return UNKNOWN;
    }

    @Override
    public boolean isRetryable() {
        // Retries only when the flag is set, the code is not SILENT's 90 and the message is
        // non-empty. So SILENT, and any reason built with an empty message, never retries.
        return retryable && getCode() != SILENT.getCode() && !StringUtils.isEmpty(getMessage());
    }

    @Override
    public String getDetail() {
        return detail;
    }

}
