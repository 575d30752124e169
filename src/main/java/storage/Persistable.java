package storage;

/**
 * Something that saves itself as one text value; the matching TextDeserializable reads it back.
 */
public interface Persistable {
    String serialize();
}
