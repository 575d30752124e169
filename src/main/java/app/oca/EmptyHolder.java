/*
 * A final class with no members; it holds no state and cannot be subclassed.
 */
package app.oca;

public final class EmptyHolder {
}
