/*
 * Supplies the AlertActivityView to code that needs the alert screen.
 */
package atws.shared.activity.alerts;

public interface AlertViewProvider {
    AlertActivityView getAlertScreen();

}
