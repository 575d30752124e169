/*
 * Empty abstract base class with no members, giving subclasses a shared supertype.
 */
package atws.activity.base;

public abstract class BaseHelper {

}
