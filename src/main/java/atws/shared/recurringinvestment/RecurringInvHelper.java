/*
 * Declares an empty abstract class with no members.
 */
package atws.shared.recurringinvestment;

public abstract class RecurringInvHelper {
}
