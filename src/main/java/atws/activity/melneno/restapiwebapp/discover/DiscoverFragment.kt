/*
 * Hosts the discover web app as the single-sign-on REST type. It builds the subscription from the
 * container id that DiscoverActivity places in the fragment arguments, and the fragment instance
 * is retained across configuration changes.
 */
package atws.activity.melneno.restapiwebapp.discover

import android.os.Bundle
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import discover.DiscoverSubscription
import melneno.WebAppType

class DiscoverFragment : RestWebAppFragment<DiscoverSubscription>() {

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        retainInstance = true
    }

    override fun getSubscriptionName(): String = "DiscoverFragment"

    override fun getWebAppType(): WebAppType = WebAppType.RestApi_SSO

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        params: WebAppParams?
    ): DiscoverSubscription =
        DiscoverSubscription(
            key = key,
            scope = params,
            containerId = requireArguments().getString("DiscoverActivity.containerId", "")
        )

    companion object {
        fun createArguments(containerId: String?): Bundle = Bundle().also {
            it.putString("DiscoverActivity.containerId", containerId)
        }
    }
}
