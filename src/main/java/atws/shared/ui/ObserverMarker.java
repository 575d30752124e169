/*
 * Empty abstract class with no members, used only as a supertype.
 */
package atws.shared.ui;

public abstract class ObserverMarker {
}
