/*
 * Debug-menu actions, each exposed as a static DebugMenuActions.ActivityAction, that flip a
 * process-wide switch and show a short toast with the new state. Four toggles cycle a flag in
 * AllowedFeatures and toast that flag's string form. The forecast switch flips
 * SsoAuthenticator.forwardToTrade. The missing-conidex toggle also reloads an open order-edit or
 * contract-details screen so the change shows at once. resetForecastBanner clears a flag kept in
 * ConfigStorage.
 */
package atws.activity.base;

import android.app.Activity;
import android.widget.Toast;

import app.sso.SsoAuthenticator;

import atws.activity.contractdetails4.ContractDetailsActivity4;
import atws.activity.contractdetails4.ContractDetailsFragment4;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderEditFragment;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.persistent.ConfigStorage;

import control.AllowedFeatures;
import control.EventContractData;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DebugMenuActions2 {

  public static DebugMenuActions.ActivityAction forecastSwitchAction = activity -> switchForecastTrader(activity);

  public static DebugMenuActions.ActivityAction toggleNativeForecastTraderAction = DebugMenuActions2::toggleNativeForecastTrader;
  public static DebugMenuActions.ActivityAction toggleEventMarketDataAction = DebugMenuActions2::toggleEventMarketData;
  public static DebugMenuActions.ActivityAction toggleRepContractResponseAction = DebugMenuActions2::toggleRepContractResponse;
  public static DebugMenuActions.ActivityAction toggleRepContractErrorAction = DebugMenuActions2::toggleRepContractError;
  public static DebugMenuActions.ActivityAction missingConidexSimulationAction = DebugMenuActions2::toggleMissingConidexSimulation;
  public static DebugMenuActions.ActivityAction forecastBannerResetAction = DebugMenuActions2::resetForecastBanner;

  /**
   * Toggles between the nightly and prod ForecastTrader environment.
   */
  public static void switchForecastTrader(final Activity activity) {
    final AtomicBoolean forwardToTrade = SsoAuthenticator.forwardToTrade;
    forwardToTrade.set(!forwardToTrade.get());
    // The flag is read again after flipping, so the toast names the environment now in effect:
    // true shows Nightly, false shows Prod.
    Toast.makeText(activity, String.format("Switched to ForecastTrader %s", (forwardToTrade.get() ? "Nightly" : "Prod")), Toast.LENGTH_SHORT).show();
  }

  public static void toggleNativeForecastTrader(final Activity activity) {
    // cycleState moves the feature to its next state, and the toast prints the feature's toString,
    // so the message shows whatever that state reports.
    AllowedFeatures.nativeForecastTrader.cycleState();
    Toast.makeText(activity, AllowedFeatures.nativeForecastTrader.toString(), Toast.LENGTH_SHORT).show();
  }

  public static void toggleEventMarketData(final Activity activity) {
    AllowedFeatures.simulateEventMarketData.cycleState();
    Toast.makeText(activity, AllowedFeatures.simulateEventMarketData.toString(), Toast.LENGTH_SHORT).show();
  }

  public static void toggleRepContractResponse(final Activity activity) {
    AllowedFeatures.simulateRepContractResponse.cycleState();
    Toast.makeText(activity, AllowedFeatures.simulateRepContractResponse.toString(), Toast.LENGTH_SHORT).show();
  }

  public static void toggleRepContractError(final Activity activity) {
    AllowedFeatures.simulateRepContractError.cycleState();
    Toast.makeText(activity, AllowedFeatures.simulateRepContractError.toString(), Toast.LENGTH_SHORT).show();
  }

  public static void toggleMissingConidexSimulation(final Activity activity) {
    EventContractData.Toggle missingConidex = EventContractData.missingConidex;
    // The new value is the negation of the current one; for example, a toggle that was off becomes
    // true and the toast ends with "=true".
    boolean enabled = !missingConidex.isOn();
    missingConidex.setOn(enabled);
    // refresh the open screen so the changed simulation takes effect
    if (activity instanceof OrderEditActivity) {
      // Passing the fragment its current contract makes the order screen fetch it again under the
      // new simulation setting.
      BaseOrderEditFragment fragment = (OrderEditFragment) ((OrderEditActivity) activity).getMainFragment();
      fragment.refreshContract(fragment.getContract());
    } else if (activity instanceof ContractDetailsActivity4) {
      ContractDetailsFragment4 fragment = ((ContractDetailsActivity4) activity).getContractDetailsFragment();
      // With no contract details fragment, only the toast is shown; otherwise the current record
      // is replayed through onContractUpdate.
      if (fragment != null) {
        fragment.onContractUpdate(fragment.getContractDetails().record(), null);
      }
    }
    Toast.makeText(activity, "Simulate missing EC No conidex=" + enabled, Toast.LENGTH_SHORT).show();
  }

  public static void resetForecastBanner(final Activity activity) {
    // Clearing the stored flag is what the toast reports as resetting the banner's visibility.
    ConfigStorage.instance.setForecastBannerFlag(false);
    Toast.makeText(activity, "CD4 forecast banner visibility reset", Toast.LENGTH_SHORT).show();
  }

}
