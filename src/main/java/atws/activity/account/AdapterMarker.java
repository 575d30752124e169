/*
 * An abstract class with an empty body.
 */
package atws.activity.account;

public abstract class AdapterMarker {
}
