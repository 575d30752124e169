/*
 * An empty abstract base class with no members.
 */
package atws.shared.activity.orders;

public abstract class OrderParamItemBase {
}
