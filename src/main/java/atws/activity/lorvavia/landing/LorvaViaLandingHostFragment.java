/*
 * Hosts the landing screen: createController builds a LorvaViaLandingController with this fragment
 * as owner, passing the saved state and model state through, and the controller supplies its own
 * fragment arguments.
 */
package atws.activity.lorvavia.landing;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaHostFragment;

import app.action.BaseModel;

public class LorvaViaLandingHostFragment extends LorvaViaHostFragment<LorvaViaLandingController, BaseModel> {
    @Override
    public LorvaViaLandingController createController(Bundle savedInstanceState, int modelState) {
        return new LorvaViaLandingController(savedInstanceState, this, modelState);
    }

    @Override
    public String loggerName() {
        return "LorvaViaLandingHostFragment";
    }
}
