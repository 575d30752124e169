/*
 * Holds fixed integer identifiers as constants in an abstract, non-instantiable class.
 */
package resources;

public abstract class DrawableResourceIds {
    public static final int ICON_PRIMARY = 2131232024;
    public static final int ICON_SECONDARY = 2131232161;
}
