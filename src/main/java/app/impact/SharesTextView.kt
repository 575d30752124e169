/*
 * Shows a record's share count through SHARES_X in a view that starts hidden, wrapped in
 * parentheses unless wrapInParens is false.
 */
package app.impact

import resources.StringResources
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.activity.orders.OrderUtils
import control.Record

open class SharesTextView(
    container: View,
    viewId: Int,
    val wrapInParens: Boolean = true
) {
    /**
     * The !! throws at construction if viewId is not found in the container.
     */
    val sharesView: TextView = container.findViewById<TextView>(viewId)!!

    init {
        sharesView.visibility = View.GONE
    }

    fun shouldHide(record: Record?): Boolean = OrderUtils.isForecastEnabled(record)

    fun bindShares(record: Record?) {
        record ?: return
        val shares = record.shares()
        val sharesView = this.sharesView ?: return
        // Shown only when the record has shares and forecast is not enabled for it; a null record
        // returns earlier and leaves the view as it was.
        val sharesVisible = shares != null && !shouldHide(record)
        sharesView.visibility = if (sharesVisible) View.VISIBLE else View.GONE
        if (sharesVisible) {
            val sharesText = StringResources.getFormattedString(R.string.SHARES_X, shares)
            sharesView.text = if (wrapInParens) "($sharesText)" else sharesText
        }
    }
}
