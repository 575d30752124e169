package atws.activity.lorvavia.enableuser;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaHostFragment;

import app.action.EnableUserModel;

/**
 * Hosts the enable-user flow, creating a new LorvaViaEnableUserController for each controllerId
 * together with the saved state passed in.
 */
public class LorvaViaEnableUserHostFragment extends LorvaViaHostFragment<LorvaViaEnableUserController, EnableUserModel> {
    @Override
    public LorvaViaEnableUserController createController2(Bundle savedInstanceState, int controllerId) {
        return new LorvaViaEnableUserController(savedInstanceState, this, controllerId);
    }

    @Override
    public String loggerName(){return "LorvaViaEnableUserHostFragment"; }
}
