/*
 * Impact lens container whose child is an ImpactListWebAppFragment built with the container's own
 * arguments, so the child sees exactly the arguments the container received.
 */
package atws.impact.list;

import android.os.Bundle;

import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment;
import atws.impact.lens.imp.ImpactImpLensContainerFragment;

public final class ImpactListWebAppContainerFragment extends ImpactImpLensContainerFragment {
    @Override
    public ImpLensWebAppFragment createChildFragment() {
        ImpactListWebAppFragment impactListWebAppFragment = new ImpactListWebAppFragment();
        Bundle arguments = getArguments();
        impactListWebAppFragment.setArguments(arguments);
        return impactListWebAppFragment;
    }

    @Override
    public String getSubscriptionName() {
        return "ImpactListWebAppContainerFragment";
    }
}
