package carbon

import account.Account
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import melneno.RestWebAppName

/**
 * The carbon offsets web app of the given account: the app named CARBON_OFFSETS, opened for the
 * account that was selected when the screen was made.
 */
class CarbonOffsetsSubscription(
    key: BaseSubscription.SubscriptionKey,
    params: WebAppParams?,
    account: Account?
) : RestWebAppSubscription(key, forAccount(params, account)) {

    override fun createUrlLogic(): RestWebAppUrlLogic =
        RestWebAppInitDataLogic(this, RestWebAppName.CARBON_OFFSETS, m_initData)

    override fun getSubscriptionName(): String = "CarbonOffsetsSubscription"

    companion object {
        private fun forAccount(params: WebAppParams?, account: Account?): WebAppParams {
            val result = params ?: WebAppParams()
            if (account != null) {
                result.accountAllocationId = account.getAccountId()
            }
            return result
        }
    }
}
