/*
 * Binds the action field of the order entry screen. The action view is shown only when the host
 * reports the order as previewable, and the field gets the action label. Each value set on it is
 * stored through the base binder and shown as text, and order data passed in is ignored.
 */
package app.orders.editors

import atws.app.R
import atws.shared.activity.orders.OrderEditorParams
import atws.shared.activity.orders.OrderParamValueHolder
import atws.shared.util.BaseUIUtil
import app.orders.ui.OrderEntryFieldBinder
import app.orders.ui.OrderEntryHost
import resources.StringResources
import orders.OrderData

class ActionItem(oeProvider: OrderEntryHost, params: OrderEditorParams) : OrderEntryFieldBinder(oeProvider, params) {

    init {
        BaseUIUtil.setVisibleOrGone(params.actionView, oeProvider.isPreviewable)
        callback?.setLabel(StringResources.getString(R.string.ACTION))
    }

    override fun setValue(value: Any?) {
        applyValue(value as OrderParamValueHolder?)
    }

    override fun applyOrder(order: OrderData?) {
    }

    private fun applyValue(value: OrderParamValueHolder?) {
        // The base binder stores the value first. A null value leaves the current text as it was.
        super.setValue(value)
        if (value != null) {
            this.textView.text = value.value as CharSequence?
        }
    }
}
