/*
 * Reports only whether an alert operation succeeded or failed.
 */
package app.alert;

public interface OperationCallback {
  void onSuccess();

  void onError();
}
