/*
 * Impact variant of the Omnivest container. It creates the child OmnivestWebAppFragment with this
 * container's own arguments, which createArguments builds through
 * OmnivestWebAppFragment.buildArguments.
 */
package atws.activity.melneno.restapiwebapp.omnivest

import android.os.Bundle
import atws.impact.lens.ImpactContainerForWebAppWithAccountSelector

class ImpactOmnivestContainerFragment : ImpactContainerForWebAppWithAccountSelector<OmnivestWebAppFragment>() {
    override fun createChildFragment() = OmnivestWebAppFragment().apply {
        arguments = this@ImpactOmnivestContainerFragment.arguments
    }

    override fun loggerName(): String = "ImpactOmnivestContainerFragment"

    companion object {
        fun createArguments(relUrl: String?, params: String?): Bundle =
            OmnivestWebAppFragment.buildArguments(relUrl, params)
    }
}
