/*
 * Empty abstract class that declares no members or behavior.
 */
package atws.activity.alerts;

public abstract class AbstractAlertBase {
}
