/*
 * Shows the session hours that apply to an order with an extended time in force in one TextView,
 * and hides the view when there are none. fromContainer finds the TextView in a container, and
 * bind computes the text with buildCloseTimeText and sets both text and visibility.
 * buildCloseTimeText picks the session hours from the record's contract details through
 * OrderUtils.selectOrderTypeVariant and formats each time with convertToLocalTime.
 */
package atws.shared.activity.orders

import resources.StringResources
import android.view.View
import android.widget.TextView
import app.resources.StringIds
import app.resources.ViewIds
import atws.shared.util.BaseUIUtil
import control.Record
import orders.TimeInForce
import utils.TimeFormatUtils

class CloseTimeLabel(val closeTimeLabel: TextView) {

    fun bind(record: Record, timeInForce: TimeInForce?, useLocalTime: Boolean) {
        val text = buildCloseTimeText(record, timeInForce, useLocalTime)
        with(closeTimeLabel) {
            setText(text)
            // A null text and an empty text both hide the label as gone, so it takes no space in
            // the layout.
            BaseUIUtil.setVisibleOrGone(this, text?.length?.let { it > 0 } == true)
        }
    }

    companion object {
        /**
         * Returns null when the container has no view with ViewIds.close_time_label, so callers
         * must handle a missing label.
         */
        fun fromContainer(container: View): CloseTimeLabel? =
            container.findViewById<TextView>(ViewIds.close_time_label)?.let(::CloseTimeLabel)

        /**
         * Computes close time text for the given record and TIF.
         *
         * @return close time string or null if not applicable
         */
        fun buildCloseTimeText(record: Record, timeInForce: TimeInForce?, localTime: Boolean): String? {
            // Non-extended TIFs get no text, which bind turns into a hidden label.
            if (!TimeInForce.isExtended(timeInForce)) return null
            val cd = record.contractDetails()
            // Missing contract details or no matching session variant also yield null.
            val hours = cd?.let {
                OrderUtils.selectOrderTypeVariant(it.exchangeSessionHours, timeInForce, localTime)
            } ?: return null

            var closeTimeContent: String? = null
            hours.let { h ->
                StringBuilder().let { builder ->
                    if (timeInForce == TimeInForce.OPG) {
                        // OPG shows only the converted opening time; every other extended TIF
                        // shows open and close joined through StringIds.time_range.
                        builder.append(h.openTime.convertToLocalTime(h.timeZone))
                    } else {
                        builder.append(
                            StringResources.getFormattedString(
                                StringIds.time_range,
                                h.openTime.convertToLocalTime(h.timeZone),
                                h.closeTime.convertToLocalTime(h.timeZone)
                            )
                        )
                    }
                    // Overnight TIFs get the overnight suffix appended after either form.
                    if (TimeInForce.isOvernight(timeInForce)) {
                        builder.append(
                            StringResources.getString(
                                StringIds.overnight_suffix
                            )
                        )
                    }
                    closeTimeContent = builder.toString()
                }
            }
            return closeTimeContent
        }

        /**
         * Converts a session time in timeZone with TimeFormatUtils.convertTimeZone, passing the
         * 24-hour pattern "HH:mm" and the 12-hour pattern "hh:mm a"; a null receiver is passed to
         * that call as it is.
         */
        fun String?.convertToLocalTime(timeZone: String?): String =
            TimeFormatUtils.convertTimeZone(this, timeZone, "HH:mm", "hh:mm a")
    }
}
