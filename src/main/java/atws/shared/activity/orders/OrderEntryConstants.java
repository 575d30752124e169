/*
 * Final class with no members; it declares no constants.
 */
package atws.shared.activity.orders;

public final class OrderEntryConstants {
}
