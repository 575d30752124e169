package notify;

import app.fix.FixMessage;

import app.xml.tags.AlertFieldIds;

public class LoggingMessage extends FixMessage {
    /**
     * Each severity is sent as a one-letter code; ERROR goes out as "E" and INFO as "I".
     */
    public enum Severity {
        WARNING("W"),
        ERROR("E"),
        CRITICAL("C"),
        INFO("I");
        
        private final String m_code;

        private Severity(String code) {
            this.m_code = code;
        }

        public String code() {
            return this.m_code;
        }
    }

    public LoggingMessage() {
        super("LM");
    }

    public static LoggingMessage create(String details, String ibbotDetails, String orderRef, Severity severity) {
        LoggingMessage loggingMessage = new LoggingMessage();
        loggingMessage.addNewId();
        if (severity != null) {
            loggingMessage.addField(AlertFieldIds.SEVERITY.withValue(severity.code()));
        }
        // Details are added unconditionally, unlike the optional fields before and after.
        loggingMessage.addField(AlertFieldIds.DETAILS.withValue(details));
        if (ibbotDetails != null) {
            loggingMessage.addField(AlertFieldIds.IBBOT_DETAILS.withValue(ibbotDetails));
        }
        if (orderRef != null) {
            loggingMessage.addField(AlertFieldIds.ORDER_REF.withValue(orderRef));
        }
        return loggingMessage;
    }
}
