/*
 * Account-chooser section that sits in a toolbar container of the converter screen, built on
 * Oe2AccountSection. createDialogData sets up summary, positions, totals and the order-placement
 * chooser mode, and preselects the selected account if it is valid. When refreshEnabled is true,
 * initialize opens the chooser right after the base setup.
 */
package atws.impact.converter

import account.Account
import android.view.View
import androidx.fragment.app.FragmentActivity
import atws.shared.account.ExpandableAllocationDisplayMode
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment.DialogData
import atws.shared.account.oe2.Oe2AccountSection
import control.Control
import utils.OptionalValue

class ImpactConverterBottomSheet(
    activity: FragmentActivity,
    container: View,
    dialogData: DialogData,
    private val refreshEnabled: Boolean
) : Oe2AccountSection(activity, container, dialogData, null) {

    override fun initialize() {
        super.initialize()
        refreshIfEnabled()
    }

    override fun getCurrentAccount(): Account? {
        val account = super.getCurrentAccount()
        // An invalid account from the base class is replaced by Account.NONE.
        return if (Account.isValid(account)) account else Account.NONE
    }

    fun refreshIfEnabled() {
        if (refreshEnabled) {
            showChooser()
        }
    }

    companion object {
        fun createDialogData(): DialogData {
            val selectedAccount = Control.getInstance().selectedAccount
            val data = DialogData()
            data.setShowSummary(true)
            data.setShowPositions(true)
            data.setShowTotals(true)
            data.setDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT)
            // When the selected account is invalid, an empty value is passed, so no primary
            // allocation is preselected.
            val account = if (Account.isValid(selectedAccount)) {
                OptionalValue.ofNullable(selectedAccount)
            } else {
                OptionalValue.empty()
            }
            data.setPrimaryAllocations(account)
            return data
        }
    }
}
