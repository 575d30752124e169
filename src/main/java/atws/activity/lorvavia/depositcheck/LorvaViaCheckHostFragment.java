/*
 * Hosts the check deposit flow by supplying a LorvaViaCheckController; argument building is
 * delegated to the controller, and the controller is created with the arguments handed in, this
 * fragment, the container id and this fragment's own arguments.
 */
package atws.activity.lorvavia.depositcheck;

import ibkeycheck.LorvaViaCheckModel;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaHostFragment;

public class LorvaViaCheckHostFragment extends LorvaViaHostFragment<LorvaViaCheckController, LorvaViaCheckModel> {

    /**
     * The bundle layout is defined by LorvaViaCheckController; this only forwards to it.
     */
    public static Bundle createArguments(boolean isLorvaViaAllowed) {
        return LorvaViaCheckController.createArguments(isLorvaViaAllowed);
    }

    @Override
    public LorvaViaCheckController createController2(Bundle arguments, int containerId) {
        return new LorvaViaCheckController(arguments, this, containerId, getArguments());
    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaCheckHostFragment";
    }
}
