/*
 * Handles flips of the FX precision toggle and keeps the dependent precise-orders toggle
 * consistent with it. It enables or disables that toggle locally and builds one request with
 * "fxp", plus "pfxo" when precise orders must be cleared. The request goes out with an
 * FxPrecisionTask, which reconciles both toggles with ConfigStorage once it is applied.
 */
package app.settings;

import messaging.ConfigRequests;
import messaging.MessageFields;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import utils.CommonUtils2;

public class FxPrecisionListener implements Preference.OnPreferenceChangeListener {
  public final AppConfigLogic logic;
  public final TwoStatePreference preference;
  public final TwoStatePreference fxPreciseOrdersPreference;

  public FxPrecisionListener(AppConfigLogic logic, TwoStatePreference preference) {
    this.logic = logic;
    this.preference = preference;
    // Looked up once, when the listener is built; it is null if the screen has no precise-orders
    // entry.
    this.fxPreciseOrdersPreference = (TwoStatePreference) AppConfigLogic.getFxPrecisionHost(logic).findPreference("ALLOW_FX_PRECISE_ORDERS");
  }

  @Override
  public boolean onPreferenceChange(Preference p, Object newVal) {
    if (fxPreciseOrdersPreference == null) {
      CommonUtils2.logError("AppCompatConfigurationActLogic.setupFxPrecision ALLOW_FX_PRECISE_ORDERS preference not found");
      // Returning false rejects the flip and sends nothing.
      return false;
    }

    Boolean flag = (Boolean) newVal;
    MessageFields settingsServer = new MessageFields();
    settingsServer.putBoolean("fxp", flag);
    // Turning precision on only makes precise orders available again; it does not check that
    // toggle.
    if (flag) {
      fxPreciseOrdersPreference.setEnabled(true);
      fxPreciseOrdersPreference.setSelectable(true);
    } else {
      fxPreciseOrdersPreference.setEnabled(false);
      fxPreciseOrdersPreference.setSelectable(false);

      // Example: turning precision off while precise orders is checked sends fxp=false and
      // pfxo=false in the same request, and unchecks the dependent toggle.
      if (fxPreciseOrdersPreference.isChecked()) {
        settingsServer.putBoolean("pfxo", false);
        fxPreciseOrdersPreference.setChecked(false);
      }
    }

    FxPrecisionTask task = new FxPrecisionTask(this, settingsServer, "setupFxPrecision");
    ConfigRequests.sendConfig(settingsServer, task);

    return true;
  }
}
