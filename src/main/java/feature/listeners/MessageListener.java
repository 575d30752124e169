/*
 * Callback contract that receives either a text message or an integer code.
 */
package feature.listeners;

public interface MessageListener {
    void onMessage(String message);

    void onCode(int code);
}
