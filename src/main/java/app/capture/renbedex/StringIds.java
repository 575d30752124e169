/*
 * Five int resource ids; vibrateDuration's value lies between STRING_C and STRING_D, not last
 * numerically.
 */
package app.capture.renbedex;

public abstract class StringIds {

    public static final int STRING_A = 2131493010;
    public static final int STRING_B = 2131493012;
    public static final int STRING_C = 2131493013;
    public static final int STRING_D = 2131493036;
    // integer resource vibrateDuration (milliseconds)
    public static final int vibrateDuration = 2131493024;
}
