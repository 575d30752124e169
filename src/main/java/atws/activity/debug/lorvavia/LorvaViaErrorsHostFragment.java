/*
 * Host fragment for the debug errors screen whose only job is to build a LorvaViaErrorsController
 * from the saved state, itself and the container id handed in by the base host.
 */
package atws.activity.debug.lorvavia;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaHostFragment;

import app.action.BaseModel;

/**
 * Host fragment which handles errors and alerts for LORVAVIA.
 */
public class LorvaViaErrorsHostFragment extends LorvaViaHostFragment<LorvaViaErrorsController, BaseModel> {

    @Override
    public LorvaViaErrorsController createController2(Bundle savedInstanceState, int containerId) {
        return new LorvaViaErrorsController(savedInstanceState, this, containerId);
    }

    @Override
    public String getLogTag() {
        return "LorvaViaErrorsHostFragment";
    }
}
