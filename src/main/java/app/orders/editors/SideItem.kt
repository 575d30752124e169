/*
 * Binds the side field of the order entry. Values are stored through the base binder and shown as
 * text, and updateSide sets the text and its colour from a record's side. The action view is set
 * once in init, and the row on each update; both are shown only while the host reports the order
 * as previewable.
 */
package app.orders.editors

import atws.app.R
import atws.shared.activity.orders.OrderEditorParams
import atws.shared.activity.orders.OrderParamValueHolder
import atws.shared.control.AEventSide
import atws.shared.util.BaseUIUtil
import app.orders.ui.OrderEntryFieldBinder
import app.orders.ui.OrderEntryHost
import resources.StringResources
import control.Record
import orders.OrderData

class SideItem(oeProvider: OrderEntryHost, params: OrderEditorParams) : OrderEntryFieldBinder(oeProvider, params){

    init {
        BaseUIUtil.setVisibleOrGone(params.actionView, oeProvider.isPreviewable)
        callback.setLabel(StringResources.getString(R.string.SIDE))
    }

    override fun setValue(value: Any?) {
        applyValue(value as OrderParamValueHolder?)
    }

    override fun applyOrder(order: OrderData?) {
    }

    private fun applyValue(value: OrderParamValueHolder?) {
        super.setValue(value)
        if (value != null) {
            this.textView.text = value.value as CharSequence?
        }
    }

    /**
     * Shows the side carried by the record, coloured by that side.
     *
     * @param record The record holding the side, may be null
     */
    fun updateSide(record: Record?) {
        // If fromSide yields null, the text and colour are left as they were.
        val side = AEventSide.fromSide(record?.side)
        if (side != null) {
            applyValue(OrderParamValueHolder(StringResources.getString(side.displayName)))
            // The colour is set after applyValue because applyValue only sets text. A later
            // setValue therefore keeps this colour.
            textView.setTextColor(side.color(textView.context))
        }
    }

    override fun onUpdate() {
        // This is checked on every update, unlike the action view, which is set once in init.
        BaseUIUtil.setVisibleOrGone(view, oeProvider().isPreviewable)
    }
}
