/*
 * Builds a price panel from the contract details data and passes each record update, after the
 * base handling, on to a quote-info permission view placed in the same panel.
 */
package atws.activity.contractdetails

import android.view.View
import androidx.fragment.app.FragmentActivity
import atws.activity.contractdetails.quoteinfopermission.QuoteInfoPermissionView
import control.Record

class ContractDetailsPricePanelViewModel(activity: FragmentActivity, pricePanel: View, contractDetailsData: ContractDetailsViewModel) : PricePanelViewModel(activity, pricePanel, contractDetailsData.getContractDetailsData().getDetails(), false) {

    override fun updateRecordWithState(record: Record, rowId: Int) {
        super.updateRecordWithState(record, rowId)
        // Runs after the base update, so the permission items reflect the record state already
        // applied to the panel.
        permissionController.updateItems(record)
    }

    init {
        initPanel()
    }

    private val permissionController = QuoteInfoPermissionView(pricePanel, contractDetailsData.record(), false, false)
}
