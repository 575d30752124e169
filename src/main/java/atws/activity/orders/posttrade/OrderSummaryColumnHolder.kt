/*
 * Fills one label and value column of a summary row, passing the value through
 * BaseUIUtil.wrapWithBidi before display.
 */
package atws.activity.orders.posttrade

import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.util.BaseUIUtil

class OrderSummaryColumnHolder(val rootView: View) {
    private val labelView: TextView = rootView.findViewById(R.id.tvLabel)
    private val valueView: TextView = rootView.findViewById(R.id.tvValue)

    fun bind(label: String, value: String) {
        labelView.text = label
        valueView.text = BaseUIUtil.wrapWithBidi(value)
    }
}
