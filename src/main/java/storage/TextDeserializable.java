package storage;

/**
 * Restores its state from the text that its serialize() wrote.
 */
public interface TextDeserializable {
    void deserialize(String text);
}
