package a8;

/**
 * A buffer of bytes that sources read into and sinks write from.
 */
public final class d_2 {
}
