/*
 * Empty abstract class with no members, used only as a type.
 */
package atws.activity.contractdetails;

public abstract class PlaceholderBase {
}
