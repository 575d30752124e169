/*
 * Empty abstract base class; it declares no fields or methods.
 */
package atws.shared.persistent;

public abstract class PersistentValueBase {
}
