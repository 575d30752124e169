package a8;

/**
 * An immutable sequence of bytes that a sink writes or a source reads whole.
 */
public class g_2 {
}
