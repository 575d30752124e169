/*
 * Drives a chart time zone selector panel with a close icon, a local row and an exchange row, each
 * row holding a label and a radio button. Views are looked up once and the close listener is set
 * in init. Every bind call reapplies the header text and colour, the row labels, the radio checks
 * and the row click handlers. Clicks are reported through ChartTimeZoneListener, and setVisible
 * shows or hides the whole panel.
 */
package atws.shared.ui

import resources.StringResources
import app.resources.ColorIds
import app.resources.StringIds
import app.resources.ViewIds
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import atws.shared.activity.base.ChartTimeZoneType
import atws.shared.util.BaseUIUtil
import utils.OrderUiUtils

class ChartTimeZoneViewHolder(
    val view: View,
    private val listener: ChartTimeZoneListener
) {

    private val imageView: ImageView = view.findViewById(ViewIds.timeZoneClose)

    private val localRow: ViewGroup = view.findViewById(ViewIds.localTimeZoneRow)
    private val localTimeText: TextView = view.findViewById(ViewIds.localTimeZoneText)
    private val localRadio: RadioButton = view.findViewById(ViewIds.localTimeZoneRadio)

    private val exchangeRow: ViewGroup = view.findViewById(ViewIds.exchangeTimeZoneRow)
    private val exchangeTimeText: TextView = view.findViewById(ViewIds.exchangeTimeZoneText)
    private val exchangeRadio: RadioButton = view.findViewById(ViewIds.exchangeTimeZoneRadio)

    private val headerText: TextView = view.findViewById(ViewIds.timeZoneHeader)

    init {
        imageView.setOnClickListener {
            listener.onClose()
        }
    }

    fun bind(
        exchangeTimeZoneDisplayString: String?,
        localTimeZoneDisplayString: String,
        showExchange: Boolean,
        selectedTimeZoneType: ChartTimeZoneType
    ) {
        // showExchange changes only the header's colour and string resource; the exchange row
        // stays visible either way.
        headerText.setTextColor(BaseUIUtil.getThemeColor(headerText.context, if (showExchange) ColorIds.timeZoneHeaderOnColor else ColorIds.timeZoneHeaderOffColor))
        headerText.text = StringResources.getString(if (showExchange) StringIds.timeZoneHeaderOn else StringIds.timeZoneHeaderOff)

        localTimeText.text =
            OrderUiUtils.buildItemLabel(ChartTimeZoneType.LOCAL.settingDisplayName, localTimeZoneDisplayString, true, view.getContext())
        // exchangeTimeZoneDisplayString may be null and is passed to buildItemLabel as it is.
        exchangeTimeText.text =
            OrderUiUtils.buildItemLabel(ChartTimeZoneType.EXCHANGE.settingDisplayName, exchangeTimeZoneDisplayString, true, view.getContext())

        // Each handler captures the selectedTimeZoneType of this bind call, so tapping the row
        // that is already selected sends nothing. A later bind replaces the handlers with ones
        // that match the new selection.
        localRow.setOnClickListener {
            if (selectedTimeZoneType != ChartTimeZoneType.LOCAL) listener.onTimeZoneSelected(ChartTimeZoneType.LOCAL) }
        exchangeRow.setOnClickListener {
            if (selectedTimeZoneType != ChartTimeZoneType.EXCHANGE) listener.onTimeZoneSelected(ChartTimeZoneType.EXCHANGE) }

        // At most one radio is checked: the one that matches selectedTimeZoneType.
        localRadio.isChecked = selectedTimeZoneType == ChartTimeZoneType.LOCAL
        exchangeRadio.isChecked = selectedTimeZoneType == ChartTimeZoneType.EXCHANGE
    }

    fun setVisible(visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Interface to notify about actions in Time Zone Selector
     */
    interface ChartTimeZoneListener {
        /**
         * Called when the time zone is selected by user.
         * @param type is selected time zone.
         */
        fun onTimeZoneSelected(type: ChartTimeZoneType)
        /**
         * Called when Time Zone Selector needs to be closed by user.
         */
        fun onClose()
    }
}
