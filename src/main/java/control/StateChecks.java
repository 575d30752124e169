/*
 * Static tests of an int state against the values 0 and 1.
 */
package control;

public abstract class StateChecks {

    public static boolean isZeroState(int state) {
        return state == 0;
    }

    public static boolean isOneState(int state) {
        return state == 1;
    }

}
