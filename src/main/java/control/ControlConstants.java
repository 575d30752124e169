/*
 * Holds a single shared boxed Integer constant with the value zero.
 */
package control;

public abstract class ControlConstants {
    public static final Integer zero = 0;
}
