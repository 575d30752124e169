/*
 * Hosts a JSI-enabled REST web app whose back press walks the page history, backed by an
 * IAPortfolioSubscription.
 */
package atws.impact.explore.iaportfolio

import android.view.View
import atws.activity.base.StateFlags
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams
import app.portfolio.IAPortfolioSubscription
import melneno.WebAppType

class IAPortfolioFragment : RestWebAppFragment<IAPortfolioSubscription>() {

    override fun getWebAppType(): WebAppType = WebAppType.RestApi_JSI

    override fun getBackStateFlags(): StateFlags = StateFlags.HISTORY_BACK

    override fun createSubscription(
        key: SubscriptionKey,
        params: WebAppParams?,
    ): IAPortfolioSubscription = IAPortfolioSubscription(key, params)

    /**
     * Returns null while shouldRefreshOnResume() is true and true otherwise, so the nav-menu click
     * result depends on the refresh-on-resume state.
     */
    override fun onNavMenuClick(v: View?): Boolean? =
        if (shouldRefreshOnResume()) null else true

    override fun getSubscriptionName(): String = "IAPortfolioFragment"
}
