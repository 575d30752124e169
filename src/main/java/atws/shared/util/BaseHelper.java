/*
 * Declares an empty abstract base type with no members.
 */
package atws.shared.util;

public abstract class BaseHelper {
}
