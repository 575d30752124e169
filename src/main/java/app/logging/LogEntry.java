package app.logging;

/**
 * The reason of a failure as the user and the log see it: a numeric code, the message shown to
 * the user, the text reported to the log and whether trying again can help.
 */
public class LogEntry {

    /**
     * Code of a reason that carries no code of its own.
     */
    public static final int UNKNOWN_CODE = 100;

    private final int code;
    private final String message;
    private final String reportMessage;
    private final boolean retryable;

    public LogEntry(int code, String message, String reportMessage, boolean retryable) {
        this.code = code;
        this.message = message;
        this.reportMessage = reportMessage;
        this.retryable = retryable;
    }

    public LogEntry(int code, String message, String reportMessage) {
        this(code, message, reportMessage, true);
    }

    public LogEntry(String message, String reportMessage) {
        this(UNKNOWN_CODE, message, reportMessage, true);
    }

    public static LogEntry create(String message, String reportMessage) {
        return new LogEntry(message, reportMessage);
    }

    public int getCode() {
        return code;
    }

    /**
     * The text shown to the user.
     */
    public String getMessage() {
        return message;
    }

    public String getText() {
        return getMessage();
    }

    /**
     * The text written to the log.
     */
    public String getDescription() {
        return reportMessage;
    }

    public String getTitle() {
        return reportMessage;
    }

    public boolean isRetryable() {
        return retryable;
    }

    /**
     * Extra detail of the reason; none here.
     */
    public String getDetail() {
        return null;
    }

    /**
     * The detail when it is a web address the user can open, else null.
     */
    public String getUrl() {
        String detail = getDetail();
        return detail != null && (detail.startsWith("http://") || detail.startsWith("https://")) ? detail : null;
    }

    @Override
    public String toString() {
        return code + ": " + reportMessage + (message != null && !message.equals(reportMessage) ? " (" + message + ")" : "");
    }
}
