/*
 * Completes an FX precision request. Once the server applies the config, it resets the precision
 * toggle from ConfigStorage and restores the precise-orders toggle when the storage reports it
 * enabled.
 */
package app.settings;

import messaging.MessageFields;

import android.app.Activity;

import atws.shared.activity.config.CapabilityConfigBase;
import atws.shared.persistent.ConfigStorage;

public class FxPrecisionTask extends CapabilityConfigBase {
  public final FxPrecisionListener listener;

  public FxPrecisionTask(FxPrecisionListener listener,
                         MessageFields settingsServer,
                         String requestType) {
    super(settingsServer, requestType);
    this.listener = listener;
  }

  @Override
  public Activity getHostActivity() {
    return AppConfigLogic.getFxPrecisionResultHost(listener.logic).getActivity();
  }

  @Override
  public void onConfigApplied() {
    if (listener.preference.isChecked() != ConfigStorage.instance.isFxPrecisionEnabled()) {
      // If server rejected our request we change setting back
      listener.preference.setChecked(ConfigStorage.instance.isFxPrecisionEnabled());
    }

    // The precise-orders toggle is forced to enabled, selectable and checked only when
    // ConfigStorage says so; otherwise it is left as FxPrecisionListener set it.
    if (ConfigStorage.instance.isFxPreciseOrdersEnabled()) {
      listener.fxPreciseOrdersPreference.setSelectable(true);
      listener.fxPreciseOrdersPreference.setEnabled(true);
      listener.fxPreciseOrdersPreference.setChecked(true);
    }
  }
}
