/*
 * Completes a position-currency request started by AppConfigLogic, whose listener rejected the
 * flip and made the preference unselectable. Once the config is applied, this task sets the
 * checkbox from ConfigStorage, makes it selectable again and refreshes Control's subscriptions.
 */
package app.settings;

import messaging.MessageFields;

import android.app.Activity;

import androidx.preference.TwoStatePreference;

import atws.shared.activity.config.CapabilityConfigBase;
import atws.shared.persistent.ConfigStorage;

import control.Control;

public class PositionCurrencyTask extends CapabilityConfigBase {
  public final AppConfigLogic logic;
  public final TwoStatePreference preference;

  public PositionCurrencyTask(AppConfigLogic logic,
                              MessageFields settingsServer,
                              String requestType,
                              TwoStatePreference preference) {
    super(settingsServer, requestType);
    this.logic = logic;
    this.preference = preference;
  }

  @Override public Activity getHostActivity() {
    return AppConfigLogic.getPositionCurrencyHost(logic).getActivity();
  }

  @Override public void onConfigApplied() {
    // The listener returned false, so the checkbox still shows the old state, and an accepted
    // change is applied only by this setChecked call.
    if (preference.isChecked() != ConfigStorage.instance.isPositionCurrencyEnabled()) {
      // If server rejected our request we change setting back
      preference.setChecked(ConfigStorage.instance.isPositionCurrencyEnabled());
    }
    // Undoes the setSelectable(false) made just before the request was sent.
    preference.setSelectable(true);
    // Runs after every applied response, whether the checkbox changed or not.
    Control.getInstance().activateHydra(false);
    Control.getInstance().refreshSubscriptions();
  }
}
