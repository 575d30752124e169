/*
 * Declares a final class with no fields or methods.
 */
package atws.activity.tradelaunchpad;

public final class EmptyTradeLaunchpad {

}
