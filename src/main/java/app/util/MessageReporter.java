/*
 * Callback for reporting info, debug, warning and status messages and exceptions.
 */
package app.util;

public interface MessageReporter {
    void reportInfo(String s);

    void reportError(Exception e);

    void reportDebug(String s);

    void reportWarning(String s);

    void reportStatus(String s);
}
