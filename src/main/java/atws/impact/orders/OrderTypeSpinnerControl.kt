/*
 * Order type control that binds an OrderTypeTabsItem; applied values only update the shown label,
 * and the tab selector is hidden in favour of the label when exactly one of the tab types is
 * allowed.
 */
package atws.impact.orders

import android.view.View
import atws.shared.activity.orders.OrderEditorParams
import atws.shared.activity.orders.OrderFieldViews
import atws.shared.activity.orders.OrderParamValueHolder
import atws.shared.activity.orders.oe2.Oe2EditorType
import editors.OrderTypeParam
import app.orders.editors.OrderTypeTabsItem
import orders.OrderTypeSpec

class OrderTypeSpinnerControl(
    callbacks: ImpactFocusedOrderController.ImpactParamsCallbacks,
    builder: OrderEditorParams
) : OrderTypeParam(callbacks, builder) {

    override fun createBinding(builder: OrderEditorParams): OrderFieldViews =
        OrderTypeTabsItem(Oe2EditorType.ORDER_TYPE, this, builder)

    // With exactly one supported order type allowed, the selector is hidden and the plain label shown
    override fun onUpdate() {
        // Example: tab types A, B and C with only B allowed gives a count of 1, so the selector is
        // hidden and the label shown; a count of 0 or 2 keeps the selector visible.
        val allowedCount = OrderTypeTabsItem.getOrderTypes().count { allowedValues().contains(it) }
        val singleChoice = allowedCount == 1
        getRootView()?.visibility = if (!singleChoice) View.VISIBLE else View.GONE
        getValueView()?.visibility = if (singleChoice) View.VISIBLE else View.GONE
    }

    fun updateTypeLabel(value: OrderParamValueHolder?) {
        val orderType = value?.getData() as OrderTypeSpec?
        val label = orderType?.token()?.displayName() ?: ""
        setDisplayText(label)
    }

    /**
     * Applied values only set the label text; the base applyValue is not called.
     */
    override fun applyValue(value: OrderParamValueHolder?) {
        updateTypeLabel(value)
    }
}
