/*
 * Holds fixed integer identifiers as constants in an abstract, non-instantiable class.
 */
package resources;

public abstract class StringResourceIds {
    public static final int STRING_FIRST = 2132084965;
    public static final int STRING_SECOND = 2132084966;
    public static final int STRING_THIRD = 2132086698;
}
