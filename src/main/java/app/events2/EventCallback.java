/*
 * Declares a single callback with no arguments and no result, for event code.
 */
package app.events2;

public interface EventCallback {
    void invoke();
}
