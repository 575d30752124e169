/*
 * Three consecutive compile-time int ids, inlined into every class reading them.
 */
package app.capture.renbedex;

public abstract class ThemeAttrIds {

    public static final int ATTR_A = 2130772010;
    public static final int ATTR_B = 2130772011;
    public static final int ATTR_C = 2130772012;
}
