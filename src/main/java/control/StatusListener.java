/*
 * Receives text updates with a status object; onStatus does nothing by default.
 */
package control;

public interface StatusListener {
    boolean isActive();
    void onUpdate(String text, Object status);
    default void onStatus(String status){}
}
