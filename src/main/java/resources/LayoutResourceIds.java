/*
 * Holds a fixed integer identifier as a constant in an abstract class.
 */
package resources;

public abstract class LayoutResourceIds {
    public static final int LAYOUT_MAIN = 2132149369;
}
