package encoding;

/**
 * The encoder of one structure (a class, a list or a map) that Encoder.beginStructure opens.
 */
public interface d_2 {
}
