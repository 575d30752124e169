/*
 * Carries the session ID in its argument bundle, written by createArguments and read in
 * createController2, where it is passed with the saved state, this fragment and the controller id
 * to a new LorvaViaNewPasswordController.
 */
package atws.activity.lorvavia.newpassword;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaHostFragment;

import app.action.LorvaViaNewPasswordCallbacks;

import lorvavia.newpassword.LorvaViaNewPasswordController;

public class LorvaViaNewPasswordHostFragment extends LorvaViaHostFragment<LorvaViaNewPasswordController, LorvaViaNewPasswordCallbacks> {

    public static final String SESSION_ID_KEY = "atws.activity.lorvavia.newpassword.sessionId";


    public static Bundle createArguments(String sessionId) {
        Bundle arguments = new Bundle();
        arguments.putString(SESSION_ID_KEY, sessionId);

        return arguments;
    }

    @Override
    public LorvaViaNewPasswordController createController2(Bundle savedInstanceState, int controllerId) {
        // requireArguments throws when no arguments were set, so createArguments must have
        // supplied the bundle before the controller is created.
        return new LorvaViaNewPasswordController(savedInstanceState, this, controllerId, requireArguments().getString(SESSION_ID_KEY));
    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaNewPasswordHostFragment";
    }
}
