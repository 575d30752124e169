/*
 * Declares an empty abstract class with no members or behavior.
 */
package atws.shared.ui.component;

public abstract class ConstructorMarker
{
}
