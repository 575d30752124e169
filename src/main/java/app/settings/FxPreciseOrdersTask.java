/*
 * Completes an FX precise orders request. After the server applies the config, it resets the
 * toggle to the value in ConfigStorage, and it reaches its host activity through the listener's
 * AppConfigLogic.
 */
package app.settings;

import messaging.MessageFields;

import android.app.Activity;

import atws.shared.activity.config.CapabilityConfigBase;
import atws.shared.persistent.ConfigStorage;

public class FxPreciseOrdersTask extends CapabilityConfigBase {
  public final FxPreciseOrdersListener listener;

  public FxPreciseOrdersTask(FxPreciseOrdersListener listener,
                             MessageFields settingsServer,
                             String requestType) {
    super(settingsServer, requestType);
    this.listener = listener;
  }

  @Override
  public Activity getHostActivity() {
    return AppConfigLogic.getAppHost(listener.logic).getActivity();
  }

  @Override
  public void onConfigApplied() {
    // If the requested state did not reach ConfigStorage, the checkbox is reset to the stored
    // value.
    if (listener.preference.isChecked() != ConfigStorage.instance.isFxPreciseOrdersEnabled()) {
      // If server rejected our request we change setting back
      listener.preference.setChecked(ConfigStorage.instance.isFxPreciseOrdersEnabled());
    }
  }
}
