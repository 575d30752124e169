/*
 * Hosts DeliveryIntentFragment behind an account selector that accepts every account with an
 * allocation mask of 1, and creates the child from this fragment's own arguments unchanged.
 */
package atws.activity.futuredelivery

import account.Account
import atws.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector

class DeliveryIntentContainerFragment : ContainerForWebAppWithAccountSelector<DeliveryIntentFragment>() {
    override fun isValidAccount(account: Account) = true

    override fun getAllocationMask(): Long = 1L

    override fun createChildFragment(): DeliveryIntentFragment = DeliveryIntentFragment.newInstance(arguments)

    override fun getScreenName(): String = "DeliveryIntentContainerFragment"
}
