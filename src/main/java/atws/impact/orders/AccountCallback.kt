/*
 * Relays account choices from the account bottom sheet to the focused order editor. A pick is
 * stored in the controller's account holder and, unless it is an account group, passed to the
 * subscription; then the editor advances a step.
 */
package atws.impact.orders

import account.Account
import atws.shared.account.BalanceCallback
import atws.shared.activity.orders.OrderParamValueHolder
import atws.shared.activity.orders.OrderUtils

class AccountCallback(
    private val fragment: ImpactFocusedOrderEditFragment
) : BalanceCallback {
    override fun onAccountSelected(selected: Account?) {
        // Without a controller the selection is dropped, and the step does not advance.
        fragment.orderLogic?.let {
            it.getAccountHolder().setValue(OrderParamValueHolder(selected))
            if (!Account.isGroup(selected)) {
                fragment.getSubscription()?.setAccount(selected)
            }
            fragment.showNextStep()
        }
    }

    override fun onCancel() {
    }

    override fun getAccountGroups(): List<Account> = OrderUtils.getAllowedAccounts(fragment.orderLogic?.orderRules)
}
