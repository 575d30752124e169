/*
 * Turns a flip of the FX precise orders toggle into a "pfxo" config request sent with an
 * FxPreciseOrdersTask.
 */
package app.settings;

import messaging.ConfigRequests;
import messaging.MessageFields;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

public class FxPreciseOrdersListener implements Preference.OnPreferenceChangeListener {
  public final AppConfigLogic logic;
  public final TwoStatePreference preference;

  public FxPreciseOrdersListener(AppConfigLogic logic,
                                 TwoStatePreference preference) {
    this.logic = logic;
    this.preference = preference;
  }

  @Override
  public boolean onPreferenceChange(Preference p, Object newVal) {
    MessageFields settingsServer = new MessageFields();
    Boolean flag = (Boolean) newVal;
    settingsServer.putBoolean("pfxo", flag);
    FxPreciseOrdersTask task = new FxPreciseOrdersTask(this, settingsServer, "setupFxPreciseOrders");
    ConfigRequests.sendConfig(settingsServer, task);
    // Accepts the flip before any response; FxPreciseOrdersTask puts the checkbox back if
    // ConfigStorage disagrees once the config is applied.
    return true;
  }
}
