/*
 * Abstract class with no members; subclasses inherit nothing from it.
 */
package atws.shared.activity.orders;

public abstract class OrderPanelBase {
}
