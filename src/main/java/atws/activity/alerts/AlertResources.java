/*
 * Empty final class that declares no members or behavior.
 */
package atws.activity.alerts;

public final class AlertResources {
}
