/*
 * A checked exception that carries only the message the caller supplies.
 */
package messages;

public class InvalidDataException extends Exception {

    public InvalidDataException(String message) {
        super(message);
    }
}
