/*
 * Two compile-time int resource ids, copied into each class reading them.
 */
package app.capture.renbedex;

public abstract class ColorIds {

    public static final int COLOR_A = 2130969138;
    public static final int COLOR_B = 2130969420;
}
