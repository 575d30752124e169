/*
 * Container fragment for the SolvaLix web app; it builds its child with newInstance2, handing over
 * its own arguments unchanged.
 */
package atws.activity.melneno.restapiwebapp.lens.fin;

import atws.activity.melneno.restapiwebapp.lens.LensWebAppContainerWithAccountSelector;

public final class SolvaLixContainerFragment extends LensWebAppContainerWithAccountSelector<SolvaLixWebAppFragment> {
    @Override
    public SolvaLixWebAppFragment createChildFragment() {
        return SolvaLixWebAppFragment.newInstance2(getArguments());
    }

    @Override
    public String getLogTag() {
        return "SolvaLixContainerFragment";
    }
}
