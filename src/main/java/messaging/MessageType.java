package messaging;

/**
 * The type of a JSON message, as the JSON and the FIX encodings write it.
 */
public interface MessageType {

    String jsonValue();

    int fixValue();
}
