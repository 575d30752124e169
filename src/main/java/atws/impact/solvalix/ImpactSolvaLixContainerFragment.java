/*
 * Container that places the SolvaLix web app fragment under the account selector, creating the
 * child through newInstance2 from this container's own arguments so whatever the host passed
 * reaches the web app.
 */
package atws.impact.solvalix;

import atws.activity.melneno.restapiwebapp.lens.fin.SolvaLixWebAppFragment;
import atws.impact.lens.ImpactContainerForWebAppWithAccountSelector;

public class ImpactSolvaLixContainerFragment extends ImpactContainerForWebAppWithAccountSelector<SolvaLixWebAppFragment> {

    @Override
    public SolvaLixWebAppFragment createChildFragment() {
        return SolvaLixWebAppFragment.newInstance2(getArguments());
    }

    @Override
    public String getLogTag() {
        return "ImpactSolvaLixContainerFragment";
    }
}
