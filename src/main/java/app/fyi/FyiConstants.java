/*
 * Declares a final class with no members, so it cannot be extended.
 */
package app.fyi;

public final class FyiConstants {
}
