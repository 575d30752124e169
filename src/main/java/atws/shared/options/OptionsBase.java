/*
 * Empty abstract base class; it declares no fields or methods.
 */
package atws.shared.options;

public abstract class OptionsBase {
}
