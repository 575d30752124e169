/*
 * Hosts the recovery flow. The argument bundle comes from RecoveryEnableUserController, and the
 * controller is built from the saved state, this fragment and those same arguments.
 */
package atws.activity.lorvavia.enableuser;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaHostFragment;

import model.RecoveryModel;

public class LorvaViaRecoveryHostFragment extends LorvaViaHostFragment<LorvaViaLocalDataRecoveryController, RecoveryModel> {
    public static Bundle createArguments(boolean isSecondDevice) {
        return RecoveryEnableUserController.createArguments(isSecondDevice);
    }

    @Override
    public LorvaViaLocalDataRecoveryController createController(Bundle bundle, int permissionsRequestFlag) {
        return new LorvaViaLocalDataRecoveryController(bundle, this, permissionsRequestFlag, getArguments());
    }

    @Override
    public String loggerName() {
        return "LorvaViaRecoveryHostFragment";
    }
}
