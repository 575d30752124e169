/*
 * Abstract base type that declares no fields, constructors or methods.
 */
package atws.shared.ui.component;

public abstract class BaseComponent {
}
