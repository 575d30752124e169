/*
 * Hosts the UUID recovery controller and passes it this fragment's arguments, which carry the
 * fallback flag.
 */
package atws.activity.lorvavia.enableuser;

import android.os.Bundle;

import authorization.AuthorizationCallback;

import atws.activity.lorvavia.LorvaViaHostFragment;

import lorvavia.recovery.LorvaViaUuidRecoveryController;

public class LorvaViaUuidRecoveryHostFragment extends LorvaViaHostFragment<LorvaViaUuidRecoveryController, AuthorizationCallback> {

  @Override
  public LorvaViaUuidRecoveryController createController2(Bundle savedState, int containerId) {
    return new LorvaViaUuidRecoveryController(savedState, this, containerId, getArguments());
  }

  /**
   * This delegates to RecoveryEnableUserController, so the "fallback" key written here matches the
   * key the controller reads through getArgs.
   */
  public static Bundle createArguments(boolean isFallback) {
    return RecoveryEnableUserController.createArguments(isFallback);
  }

  @Override
  public String getSubscriptionName() {
    return "LorvaViaUuidRecoveryHostFragment";
  }
}
