/*
 * Shows the close-time label for an order row. On each update it binds the label to the
 * parameter's record, the time in force of the order destination held as the value, and the host's
 * read-only flag.
 */
package app.orders.editors

import atws.shared.activity.orders.CloseTimeLabel
import atws.shared.activity.orders.OrderParamValueHolder
import atws.shared.activity.orders.OrderEditorParams
import atws.shared.activity.orders.oe2.Oe2EditorType
import app.orders.ui.OrderEntryFieldBinder
import app.orders.ui.OrderFieldHolder
import orders.OrderDestination

open class RecordItem(editorType: Oe2EditorType, orderParamItem: OrderEntryFieldBinder, params: OrderEditorParams) : OrderFieldHolder(editorType, orderParamItem, params) {

    /**
     * When this is null, both onUpdate and updateState skip the label.
     */
    private val recordView: CloseTimeLabel? = CloseTimeLabel.fromContainer(container())

    override fun onUpdate() {
        recordView?.let { labelView ->
            val record = orderParamItem.record()
            // A null value or null destination passes a null time in force to the label.
            val tif = ((orderParamItem.rawValue as OrderParamValueHolder?)?.value as OrderDestination?)?.timeInForce
            labelView.bind(record, tif, orderParamItem.oeProvider().isReadOnly)
        }
    }

    override fun updateState(lock: Boolean, isAutoUpdate: Boolean) {
        super.updateState(lock, isAutoUpdate)
        // The label is disabled only when this update locks while the host is also not unlocked.
        // For example, lock true with a locked host disables it, and lock false always enables it.
        recordView?.closeTimeLabel?.isEnabled = host.isUnlocked || !lock
    }
}
