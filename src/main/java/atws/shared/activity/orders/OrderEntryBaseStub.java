/*
 * An empty abstract base type with no members or behavior.
 */
package atws.shared.activity.orders;

public abstract class OrderEntryBaseStub
{
}
