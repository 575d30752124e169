/*
 * Base for a list of order destinations that adds an odd-lot rule. A destination whose time in
 * force is OPG counts as odd lot when the holder allows odd lots. Such a destination is not
 * selectable, replaces the label with a warning and can raise a warning dialog. The inner view
 * holder binds the close-time label from the current destination in onDetach, which refreshViews
 * calls after the parent's refresh.
 */
package atws.shared.activity.orders

import resources.StringResources
import android.view.View
import androidx.fragment.app.FragmentActivity
import atws.app.R
import atws.shared.ui.AlertDialogFragment
import atws.shared.activity.orders.CloseTimeLabel.Companion as CloseTimeLabelCompanion
import app.logging.StringUtils
import orders.OrderDestination
import orders.TimeInForce

internal abstract class OrderEntryListBase(
    val holder: OrderEntryDataHolder?,
    host: OrderScreenHost?,
    data: ArrayList<*>?,
    contentView: View?,
    listener: OrderParamItem.OrderParamListener?,
    label: String?
) : TimeInForceSelector(host, data, contentView, listener, label) {

    inner class OrderParamViewHolder(
        orderParamItem: OrderParamItem,
        params: OrderEditorParams
    ) : OrderParamItemSpinner.ControllerBinder(orderParamItem, params) {

        /**
         * fromContainer may return null; onDetach then binds nothing.
         */
        private val binder = CloseTimeLabelCompanion.fromContainer(container())

        override fun onDetach() {
            binder?.bind(
                    this@OrderEntryListBase.record6,
                    (orderBase.rawValue as OrderDestination?)?.timeInForce,
                    this@OrderEntryListBase.isCloseTimeVisible
                )
        }
    }

    override fun createBinding(params: OrderEditorParams): OrderFieldViews {
        return OrderParamViewHolder(this, params)
    }

    override fun getLabelText(): String? {
            val destination = rawValue as OrderDestination?
            if (destination != null && isOddLot(destination)) {
                val warning = StringResources.getString(R.string.oddLotOrdersOpenWarningMessage)
                // The warning is a format string filled with the destination's time-in-force
                // display name.
                return String.format(warning, destination.timeInForce.displayName)
            }
            return super.getLabelText()
        }

    override fun refreshViews() {
        super.refreshViews()
        binding?.onDetach()
    }

    override fun isValidValue(value: Any?): Boolean = isSelectable(value as OrderDestination?)

    open fun isDisabledForEdit(): Boolean {
        // Editing is disabled while the list is not ready, while the current value is not in
        // allItems, while it is active, or when the value is not selectable, such as an odd-lot
        // OPG destination.
        val value = rawValue as OrderDestination?
        return !isReady || !allItems.contains(value) || isActive || !isSelectable(value)
    }

    open fun isOddLot(item: OrderDestination?): Boolean =
        holder != null && item != null && StringUtils.isSameValue(item.timeInForce, TimeInForce.OPG) && holder.isOddLotAllowed

    /**
     * isValidValue above delegates here, and this calls the parent's isValidValue, so a value
     * passes only if it is not odd lot and the parent also accepts it.
     */
    override fun isSelectable(item: OrderDestination?): Boolean =
        !isOddLot(item) && super.isValidValue(item)

    open fun showOddLotWarning() {
        (rawValue as OrderDestination?)?.let { item ->
            if (isOddLot(item)) {
                val warning = StringResources.getString(R.string.oddLotOrdersOpenWarningMessage)
                val message = String.format(warning, item.timeInForce.displayName)
                val dialog = AlertDialogFragment.newInstance(
                    AlertDialogFragment.AlertDialogArgs()
                        .setMessage(message)
                        .setPositiveButtonText(StringResources.getString(R.string.ok))
                )
                // host.activity must be a FragmentActivity, or the cast throws.
                dialog.show((host.activity as FragmentActivity).supportFragmentManager, null)
            }
        }
    }
}
