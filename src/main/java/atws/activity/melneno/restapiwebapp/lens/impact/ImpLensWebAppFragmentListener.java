/*
 * Fragment listener for ImpactLens that moves subscription detaching from its usual point to
 * attach time.
 */
package atws.activity.melneno.restapiwebapp.lens.impact;

import atws.activity.base.BaseFragmentHost;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.FragmentState;

public class ImpLensWebAppFragmentListener extends RestWebAppFragment.WebAppFragmentListener {

    public ImpLensWebAppFragmentListener(ImpLensWebAppFragment impVideoWebAppFragment, BaseFragmentHost host, FragmentState stateFlags) {
        // The qualified super call is needed because WebAppFragmentListener is an inner class of
        // RestWebAppFragment, and the given fragment becomes its enclosing instance.
        impVideoWebAppFragment.super(host, stateFlags);
    }

    // Detaching the subscription is done here instead of in detachSubscription()
    @Override
    public void onAttachHook() {
        super.detachSubscription();
    }

    @Override
    public void detachSubscription() {
    }
}
