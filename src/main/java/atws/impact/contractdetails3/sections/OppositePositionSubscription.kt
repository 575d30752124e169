/*
 * Tracks a position in a contract other than the one shown on the contract details screen.
 * isReadyToSubscribe refuses while the tracked record has the screen's own conid.
 * subscribeOppositePosition swaps in the record for another contract and subscribes again.
 */
package atws.impact.contractdetails3.sections

import atws.activity.contractdetails.ContractDetailsViewModel
import atws.shared.activity.base.BaseSubscription
import app.contracts.ComboContract
import control.Control

class OppositePositionSubscription(
    subscriptionKey: BaseSubscription.SubscriptionKey,
    cdData: ContractDetailsViewModel,
) : ContractDetails3PositionFragment.PositionSubscription(subscriptionKey, cdData) {

    override fun isReadyToSubscribe(): Boolean {
        val cdConidEx = cdData.getContractDetailsData().getConidEx().getConId()
        val oppositePositionConidEx = record.getConidExch().getConId()
        // For example, screen conid 100 and record conid 100 give false whatever the parent check
        // says.
        val v = cdConidEx != oppositePositionConidEx && super.isReadyToSubscribe()

        logger().log(".isReadyToSubscribe condition: $v")
        return v
    }

    // Subscribe to position with required opposite direction.
    fun subscribeOppositePosition(conidEx: ComboContract) {
        val currentPositionConidEx = record.getConidExch().getConId()
        // Asking for the contract already tracked does nothing, so no duplicate subscription
        // starts.
        if (conidEx.getConId() == currentPositionConidEx) return

        // A pending account meant for the old contract is dropped before switching.
        if (hasPendingAccount()) {
            resetPendingAccount()
        }
        val oppositePositionRecord = Control.getInstance().getRecord(conidEx)
        // Replacing the inherited record makes both the readiness check and the new subscription
        // use the new contract.
        record = oppositePositionRecord
        subscribe(true)
    }

    override fun getSubscriptionName(): String =
        "ContractDetails3OppositePositionSubscription"
}
