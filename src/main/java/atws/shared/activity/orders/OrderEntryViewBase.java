package atws.shared.activity.orders;

/**
 * Empty abstract base type with no members.
 */
public abstract class OrderEntryViewBase {
}
