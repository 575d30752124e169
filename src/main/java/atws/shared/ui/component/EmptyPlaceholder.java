/*
 * Declares an empty abstract class with no fields, methods or constructors of its own.
 */
package atws.shared.ui.component;

public abstract class EmptyPlaceholder {
}
