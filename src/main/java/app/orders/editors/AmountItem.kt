/*
 * Amount field that is enabled only while the host's control model is in AMOUNT mode and the
 * parent also allows it, and that reads its ticket value from the ticket's cash quantity.
 */
package app.orders.editors

import atws.shared.activity.orders.BaseOrderEntryDataHolder
import atws.shared.activity.orders.OrderEditorParams
import app.orders.ui.OrderEntryHost
import atws.shared.activity.orders.OrderDataParcelable

class AmountItem(oeProvider: OrderEntryHost, params: OrderEditorParams) : AmountOrderParam(oeProvider, params) {
    override fun isAmountEnabled(): Boolean {
        return oeProvider().controlModel().controlType == BaseOrderEntryDataHolder.ControlType.AMOUNT && super.isAmountEnabled()
    }

    override fun ticketValue(ticket: OrderDataParcelable): String? = ticket.getCashQuantity()
}
