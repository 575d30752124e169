/*
 * Shows a labelled last price with an info icon, or, for forecast records, the EventContractPanel
 * in place of the last price row, for the simplified variant.
 */
package app.pricepanel

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.activity.base.EventContractPanel
import atws.app.R
import atws.shared.activity.orders.OrderUtils
import atws.shared.util.BaseUIUtil
import control.Record
import resources.StringResources

/**
 * Simplified version of the price panel.
 * Contains: price label, last price field, info icon and the event contract panel
 */
class SimplifiedPricePanel(pricePanelView: View) : PricePanelView {

    val priceLabel: TextView = pricePanelView.findViewById(R.id.priceLabel)
    val lastPriceField: TextView = pricePanelView.findViewById(R.id.lastPriceField)
    val infoIcon: ImageView = pricePanelView.findViewById(R.id.priceInfoIcon)
    private val lastPricePanel = pricePanelView.findViewById<View>(R.id.last_price_panel)
    private val priceDelegate = EventContractPanel(pricePanelView)

    /**
     * A null record changes nothing; forecast records switch to the event panel before it is
     * bound.
     */
    override fun bindRecord(record: Record?) {
        if (record != null) {
            if (OrderUtils.isForecastEnabled(record)) {
                setCollapsed(true)
                priceDelegate.bindRecord(record)
            } else {
                setCollapsed(false)
                // Use the same formatting logic as expanded panel
                lastPriceField.text = buildLastPriceText(record)
            }
        }
    }

    /**
     * Intentionally empty, so snapshot refreshes have no visible effect here.
     */
    override fun updateFromSnapshot(record: Record) {
        // No snapshot display in simplified panel
    }

    override fun getPriceDelegate(): EventContractPanel? = priceDelegate

    /**
     * A null label keeps the current text; otherwise the label, a space and the resource string
     * are joined.
     */
    override fun setLabel(label: String?) {
        label?.let {
            priceLabel.text = "$it ${StringResources.getString(R.string.IMPACT_PRICE_X)}"
        }
    }

    override fun setOnIconClickListener(listener: View.OnClickListener) {
        infoIcon.setOnClickListener(listener)
    }

    override fun dispose() {
        priceDelegate.stop()
    }

    /**
     * true shows the event data and hides the last price row; false does the reverse.
     */
    fun setCollapsed(isCollapsed: Boolean) {
        priceDelegate.setDataVisible(isCollapsed)
        BaseUIUtil.setVisibleOrGoneAll(!isCollapsed, lastPricePanel)
    }
}
