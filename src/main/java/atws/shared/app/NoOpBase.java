/*
 * Empty abstract base class with no fields, methods or behavior of its own.
 */
package atws.shared.app;

public abstract class NoOpBase {
}
