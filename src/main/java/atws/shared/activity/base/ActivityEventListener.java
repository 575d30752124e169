/*
 * An empty abstract base class with no members of its own.
 */
package atws.shared.activity.base;

public abstract class ActivityEventListener {
}
