/*
 * Hosts the lens web-app page inside a container that has an account selector, and builds the
 * child fragment from this fragment's own arguments.
 */
package atws.impact.lens.imp

import account.AccountRelatedData
import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment
import atws.impact.lens.ImpactContainerForWebAppWithAccountSelector

open class ImpactImpLensContainerFragment : ImpactContainerForWebAppWithAccountSelector<ImpLensWebAppFragment<AccountRelatedData>>() {
    override fun createChildFragment(): ImpLensWebAppFragment<AccountRelatedData> {
        // The factory result is cast to the AccountRelatedData-typed fragment that the container's
        // generic parameter expects.
        return ImpLensWebAppFragment.newInstance(arguments) as ImpLensWebAppFragment<AccountRelatedData>
    }

    override fun getSubscriptionName(): String {
        return "ImpactImpLensContainerFragment"
    }
}
