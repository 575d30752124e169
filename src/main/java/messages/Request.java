package messages;

/**
 * A request to the server that a ResultListener is told about when it is sent.
 */
public interface Request {
}
