/*
 * Empty abstract base class; it declares no members or behavior.
 */
package atws.shared.ui.component;

public abstract class ComponentBase {
}
