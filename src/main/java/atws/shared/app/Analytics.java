package atws.shared.app;

import java.util.Map;

import utils.CommonUtils2;

/**
 * Usage events of the app (screens opened, buttons tapped, exceptions worth a report). Each event
 * goes to the app log, where the log upload carries it, and is remembered as reported for the rest
 * of the run.
 */
public class Analytics {

    public enum Event {
        CAROUSER_INTERACTION,
        CRASH,
        DC_RENBEDEX,
        DD_APPROVED,
        DD_DENIED,
        DD_ENABLED,
        DD_LINK,
        DD_PUSH,
        DD_WEBAPP,
        EXCEPTION,
        FIREBASE_NEW_TOKEN,
        LOGIN_TAPPED,
        PROTECTIVE_COLLAR,
        SIGN_UP,
        SIGN_UP_TAPPED,
        WELCOME_SCREEN_OPEN;

        private volatile boolean m_reported;

        /** True once the event was logged in this run. */
        public boolean reported() {
            return m_reported;
        }
    }

    /** Names of the values that go with an event. */
    public enum Param {
        METHOD("method"),
        ERROR("error");

        private final String m_id;

        Param(String id) {
            m_id = id;
        }

        public String id() {
            return m_id;
        }
    }

    public static void logEvent(Event event) {
        logEvent(event, null, null, null);
    }

    public static void logEvent(Event event, String value) {
        logEvent(event, null, value, null);
    }

    public static void logEvent(Event event, Throwable error, String value) {
        logEvent(event, error, value, null);
    }

    public static void logEvent(Event event, Throwable error, Map params) {
        logEvent(event, error, null, params);
    }

    public static void logEvent(Event event, Throwable error, String value, Map params) {
        event.m_reported = true;
        StringBuilder text = new StringBuilder("Analytics event ").append(event.name());
        if (value != null) {
            text.append(": ").append(value);
        }
        if (params != null && !params.isEmpty()) {
            text.append(' ').append(params);
        }
        if (error != null) {
            CommonUtils2.logErrorWithCause(text.toString(), error);
        } else {
            CommonUtils2.logWithFlag(text.toString(), true);
        }
    }

    /** A value that may name the user goes to the events only as a digest of it. */
    public static String sanitize(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return "u" + Integer.toHexString(value.hashCode());
    }
}
