package fix;

/**
 * Fields of one item of a list in a message, by tag.
 */
public interface FieldContainer {

    String getString(int tag);

    /** The field as a number; 0 when it is missing or not a number. */
    long getLong(int tag);
}
