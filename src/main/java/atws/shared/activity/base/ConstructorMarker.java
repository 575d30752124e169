/*
 * Empty abstract class: it declares no members and cannot be instantiated directly.
 */
package atws.shared.activity.base;

public abstract class ConstructorMarker {
}
