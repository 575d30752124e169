/*
 * Declares an empty abstract base type that has no fields or methods.
 */
package atws.shared.activity.orders;

public abstract class AbstractOrderEntryHelper {}
