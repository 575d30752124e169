/*
 * Container fragment for the ImpactLens web app; it builds its child with
 * ImpLensWebAppFragment.newInstance, passing its own arguments.
 */
package atws.activity.melneno.restapiwebapp.lens.impact;

import atws.activity.melneno.restapiwebapp.lens.LensWebAppContainerWithAccountSelector;

public final class ImpLensContainerFragment extends LensWebAppContainerWithAccountSelector<ImpLensWebAppFragment<?>> {
    @Override
    public ImpLensWebAppFragment createChildFragment() {
        return ImpLensWebAppFragment.newInstance(getArguments());
    }

    @Override
    public String getLogTag() {
        return "ImpLensContainerFragment";
    }
}
