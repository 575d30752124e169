/*
 * Omnivest container with an account selector. Its child web app fragment receives this
 * container's arguments, which createArguments builds from a relative URL and a parameter string.
 * It reports a fixed allocation mask.
 */
package atws.activity.melneno.restapiwebapp.omnivest

import android.os.Bundle
import atws.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector

class OmnivestContainerFragment : ContainerForWebAppWithAccountSelector<OmnivestWebAppFragment>() {
    override fun createChildFragment() = OmnivestWebAppFragment().apply {
        arguments = this@OmnivestContainerFragment.arguments
    }

    override fun loggerName(): String = "OmnivestContainerFragment"

    override fun getAllocationMask(): Long = 4L

    companion object {
        fun createArguments(relUrl: String?, params: String?): Bundle =
            OmnivestWebAppFragment.buildArguments(relUrl, params)
    }
}
