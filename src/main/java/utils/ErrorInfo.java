package utils;

/**
 * An error to show: its message, the details behind it and whether trying again may help.
 */
public class ErrorInfo {
    private final String message;
    private final String details;
    private final boolean retryable;

    public ErrorInfo(String message, String details, boolean retryable) {
        this.message = message;
        this.details = details;
        this.retryable = retryable;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    public boolean isRetryable() {
        return retryable;
    }

    /**
     * The message, then the details on the next line when there are any.
     */
    @Override
    public String toString() {
        return details == null || details.isEmpty() ? String.valueOf(message) : message + "\n" + details;
    }
}
