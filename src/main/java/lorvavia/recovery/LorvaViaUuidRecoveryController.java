/*
 * Specialises the enable-user recovery controller for the UUID-recovery flow by overriding its
 * hooks. The persistent flags in ConfigStorage.instance are the state it shares with the rest of
 * the app. Leaving the flow by back press or by dismissal records the recovery as declined, while
 * activation clears the recovery-required flag. Fallback hands control to a separate activity, and
 * the model is a callback built for this controller's subscription id.
 */
package lorvavia.recovery;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.activity.lorvavia.enableuser.LorvaViaStartRecoveryFragment;
import atws.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity;
import atws.activity.lorvavia.enableuser.RecoveryEnableUserController;
import atws.app.R;
import atws.shared.persistent.ConfigStorage;

import authorization.AuthorizationCallback;

public class LorvaViaUuidRecoveryController extends RecoveryEnableUserController {

    public LorvaViaUuidRecoveryController(Bundle arguments, LorvaViaHostFragment fragment, int type, Bundle savedInstanceState) {
        super(arguments, fragment, type, savedInstanceState);
    }

    @Override
    public LorvaViaFragmentController.BackPressedResult onBackPressed() {
        LorvaViaFragmentController.BackPressedResult backPressedResult = super.onBackPressed();
        // Only a back press that the parent flow did not consume counts as declining; the result
        // is then replaced with HANDLED_AND_BACK.
        if (!backPressedResult.m_handled) {
            ConfigStorage.instance.setLorvaViaUuidRecoveryDeclined(true);
            backPressedResult = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_BACK;
        }
        return backPressedResult;
    }

    @Override
    public LorvaViaStartRecoveryFragment createStartFragment() {
        return LorvaViaStartRecoveryFragment.createWithMessage(R.string.LORVAVIA_RECOVERY_UUID_CHANGED);
    }

    @Override
    public void onRecoveryActivated() {
        ConfigStorage.instance.setLorvaViaUuidRecoveryRequired(false);
    }

    @Override
    public void onFallbackRequested(boolean retry) {
        // The retry flag is passed unchanged to the activity launched from this controller's
        // fragment.
        LorvaViaUuidRecoveryActivity.startFromFragment(getFragment(), retry);
    }

    @Override
    public AuthorizationCallback createModel() {
        return getCallbackFactory().createCallback(getSubscriptionId());
    }

    @Override
    public String getControllerKey() {
        return AuthorizationCallback.UUID_RECOVERY_KEY;
    }

    @Override
    public void onDismiss2() {
        // The declined flag is stored before the parent's dismissal logic runs.
        ConfigStorage.instance.setLorvaViaUuidRecoveryDeclined(true);
        super.onDismiss2();
    }
}
