/*
 * Quantity parameter whose quantity view is shown only while the host's control model is in
 * QUANTITY mode and is set to gone otherwise, checked again on each update.
 */
package app.orders.editors

import atws.shared.activity.orders.BaseOrderEntryDataHolder
import atws.shared.activity.orders.OrderEditorParams
import atws.shared.util.BaseUIUtil
import app.orders.ui.OrderEntryHost

class QuantityModeItem(oeProvider: OrderEntryHost, params: OrderEditorParams) : ImpactOrderParamQty(oeProvider, params) {

    override fun onUpdate() {
        BaseUIUtil.setVisibleOrGone(quantityView, oeProvider().controlModel().controlType == BaseOrderEntryDataHolder.ControlType.QUANTITY)
    }
}
