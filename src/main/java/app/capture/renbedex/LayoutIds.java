/*
 * Two consecutive compile-time int resource ids, inlined wherever they are read.
 */
package app.capture.renbedex;

public abstract class LayoutIds {

    public static final int LAYOUT_A = 2130903047;
    public static final int LAYOUT_B = 2130903048;
}
