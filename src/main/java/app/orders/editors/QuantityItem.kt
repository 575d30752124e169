/*
 * Holds the quantity row and lets the user flip the host between quantity and amount mode by
 * tapping the label. Whether the flip is offered is recomputed on each state update from the
 * field's disabled and read-only flags, the host lock, and whether the quantity parameter allows
 * quantity entry. The mode icon and the label's click handler follow that result. An optional info
 * link opens a disclaimer bottom sheet with the given header and body.
 */
package app.orders.editors

import android.view.View
import androidx.fragment.app.FragmentManager
import app.orders.ui.OrderEntryFieldBinder
import app.orders.ui.OrderFieldHolder
import atws.app.R
import atws.shared.activity.orders.OrderEditorParams
import atws.shared.activity.orders.oe2.Oe2EditorType
import atws.shared.ui.TwsDisclaimerBottomSheet
import atws.shared.util.BaseUIUtil

class QuantityItem(
    editorType: Oe2EditorType,
    orderParamItem: OrderEntryFieldBinder,
    params: OrderEditorParams?
) : OrderFieldHolder(editorType, orderParamItem, params) {

    private val modeChangeIcon: View? = container().findViewById(R.id.qty_mode_change_icon)
    private val qtyInfoLink: View? = container().findViewById(R.id.qty_info_link)
    private val qtyLabelHolder: View? = container().findViewById(R.id.qtyLabelHolder)

    @get:JvmName("isModeChangeAvailable")
    val modeChangeAvailable: Boolean
        get() = !orderParamItem.isDisabled() && !isReadOnly && !host.isLocked && (orderParamItem as ImpactOrderParamQty).isQuantityAllowed()

    /**
     * Makes the link visible and replaces its click handler. Nothing in this class hides the link
     * again.
     */
    fun setupQtyInfoLink(fragmentManager: FragmentManager, header: String, body: CharSequence) {
        this.qtyInfoLink?.setVisibility(View.VISIBLE)
        this.qtyInfoLink?.setOnClickListener {
            showQtyDisclaimer(fragmentManager, header, body)
        }
    }

    override fun updateState(lock: Boolean, isAutoUpdate: Boolean) {
        super.updateState(lock, isAutoUpdate)
        // This is read after the base update, so it sees whatever read-only state that update
        // leaves.
        val canChangeMode = this.modeChangeAvailable
        BaseUIUtil.setVisibleOrGone(this.modeChangeIcon, canChangeMode)
        if (canChangeMode) {
            // Each time the flip is available, the callback is notified with a null argument
            // before the click handler is attached again.
            callback?.onModeChanged(null)
            this.qtyLabelHolder?.setOnClickListener {
                toggleQtyMode(this)
            }
        } else {
            this.qtyLabelHolder?.setOnClickListener(null as View.OnClickListener?)
            // Clearing the listener does not undo the clickable flag that setting a listener
            // turned on, so it is reset explicitly.
            this.qtyLabelHolder?.setClickable(false)
        }
    }


    companion object {
        private fun toggleQtyMode(working: QuantityItem) {
            // Each tap inverts the host's amount mode, so true becomes false and back.
            val newMode = !working.host.isAmountMode
            working.host.isAmountMode = newMode
        }

        private fun showQtyDisclaimer(fragmentManager: FragmentManager, header: String, body: CharSequence) {
            TwsDisclaimerBottomSheet.showWithButton(fragmentManager, header, body)
        }
    }
}
