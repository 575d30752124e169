/*
 * Declares an empty abstract class with no fields or methods.
 */
package atws.activity.debug;

public abstract class DebugBaseA {
}
