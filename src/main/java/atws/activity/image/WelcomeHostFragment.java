/*
 * Hosts the welcome flow: its arguments come from WelcomeController.createArguments, and
 * createController2 builds a WelcomeController from the saved state, this fragment, the given
 * controller id and those arguments.
 */
package atws.activity.image;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaHostFragment;

import app.action.WelcomeCallbacks;

import startup.WelcomeController;

public class WelcomeHostFragment extends LorvaViaHostFragment<WelcomeController, WelcomeCallbacks>
{

    public static Bundle createArguments()
    {
        return WelcomeController.createArguments();
    }

    @Override
    public WelcomeController createController2(Bundle savedInstanceState, int controllerId)
    {
        return new WelcomeController(savedInstanceState, this, controllerId, getArguments());
    }

    @Override
    public String getSubscriptionName()
    {
        return "WelcomeHostFragment";
    }
}
