/*
 * Declares an empty abstract class with no fields or methods.
 */
package atws.shared.activity.alerts;

public abstract class AlertBase {

}
