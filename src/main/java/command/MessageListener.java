package command;

/**
 * Told the text of a message that routes no data, such as the reason a request failed.
 */
public interface MessageListener {
    void handleMessage(String routing);
}
