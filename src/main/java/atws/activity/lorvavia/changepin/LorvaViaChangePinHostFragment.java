/*
 * Hosts the change-PIN flow: createController2 builds a LorvaViaChangePinController tied to this
 * host and container, passing saved state through so it can reattach the form.
 */
package atws.activity.lorvavia.changepin;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaHostFragment;

import app.action.ChangePinModel;

public class LorvaViaChangePinHostFragment extends LorvaViaHostFragment<LorvaViaChangePinController, ChangePinModel>
{
    @Override
    public LorvaViaChangePinController createController2(Bundle savedInstanceState, int containerId)
    {
        return new LorvaViaChangePinController(savedInstanceState, this, containerId);
    }

    @Override
    public String getScreenName()
    {
        return "LorvaViaChangePinHostFragment";
    }
}
