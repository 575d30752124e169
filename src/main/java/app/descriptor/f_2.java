package app.descriptor;

/**
 * Describes the shape of a serialized value.
 */
public interface f_2 {
    /**
     * True when the described type is nullable, so its serializer writes a null itself.
     */
    boolean c();
}
