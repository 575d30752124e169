/*
 * Holds a fixed integer identifier as a constant in an abstract class.
 */
package resources;

public abstract class MiscResourceIds {
    public static final int MISC_ICON = 2131624943;
}
