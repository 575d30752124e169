/*
 * Shared mutable array of strings, null until some code assigns it.
 */
package app.capture;

public abstract class StringTable {

    @SuppressWarnings("CanBeFinal")
    public static String[] values;
}
