/*
 * Hosts a PriteNoWebAppFragment inside a container with an account selector and hands the child
 * its own arguments. The same arguments turn the account chooser off in close-lots mode. They also
 * supply the account that starts out selected.
 */
package atws.activity.melneno.restapiwebapp.priteno

import account.Account
import account.AllocationDataHolder

import atws.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector
import atws.shared.web.WebAppParams

internal class PriteNoContainerFragment : ContainerForWebAppWithAccountSelector<PriteNoWebAppFragment>() {
	override fun getAllocationMask(): Long = 2L

	override fun isAccountChooserEnabled(): Boolean {
		val baseEnabled = super.isAccountChooserEnabled()
		// Missing arguments or a missing flag count as not close-lots mode, so the base rule alone
		// decides.
		val isCompactMode = arguments?.getBoolean(PriteNoWebAppFragment.IS_CLOSE_LOTS_MODE, false) ?: false
		return baseEnabled && !isCompactMode
	}

	override fun createChildFragment() = PriteNoWebAppFragment().apply {
		// The child shares this Bundle, so it sees the close-lots flag and the WebAppParams too;
		// requireArguments throws if the container has none.
		arguments = this@PriteNoContainerFragment.requireArguments()
	}

	override fun isAccountChangeEnabled() = false

	fun getWebAppName() = "PriteNoContainerFragment"

	override fun resolveSelectedAccount(): Account {
		val preselectedCookieValue = arguments?.getParcelable<WebAppParams>("atws.activity.webapp.url.data")?.accountAllocationId
		// When there are no params or no allocation id, or the lookup yields null, the base class
		// picks the account.
		return AllocationDataHolder.getAllocationById(preselectedCookieValue) ?: super.resolveSelectedAccount()
	}
}
