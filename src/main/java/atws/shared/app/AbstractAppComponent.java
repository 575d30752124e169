/*
 * Declares an empty abstract base type with no members.
 */
package atws.shared.app;

public abstract class AbstractAppComponent {
}
