/*
 * Declares an empty abstract base class with no members and no behaviour.
 */
package atws.shared.activity.orders;

public abstract class OrderEntryHelperBase {
}
