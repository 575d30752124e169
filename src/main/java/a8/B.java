package a8;

/**
 * The time limit of a source's or a sink's operations.
 */
public class B {
}
