/*
 * Builds intents for the alert list, alert editing, a single alert, a batch of alerts and an alert
 * tied to an order id. requestAlertAction takes an ActivityResultLauncher, so the outcome comes
 * back to the caller's registered callback.
 */
package app.nav;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import atws.shared.activity.alerts.AlertData;

import java.util.ArrayList;

/** Factory for alert intents */
public interface AlertIntentFactory {
  Intent createAlertListIntent(Context ctx, AlertData data, ArrayList<String> list, String rootTitle);

  Intent createAlertEditIntent(Context ctx, AlertData data, String title);

  Intent createAlertIntent(Context ctx, AlertData data);

  Intent createAlertsBatchIntent(Context ctx, ArrayList<String> list);

  Intent createAlertForOrder(Context ctx, long orderId, String conId);

  void requestAlertAction(Context ctx, ActivityResultLauncher callback, AlertData data, String action, boolean single, boolean edit);
}
