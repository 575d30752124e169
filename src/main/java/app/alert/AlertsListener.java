/*
 * Callback for an alerts request: it gets either an error message or the alert response.
 */
package app.alert;

public interface AlertsListener {
  void onFailure(String error);

  void onAlerts(AlertOrderResponse alertResponse);
}
