/*
 * One compile-time int resource id, inlined at every class reading it.
 */
package app.capture.renbedex;

public abstract class StyleIds {

    public static final int STYLE_A = 2132017152;
}
