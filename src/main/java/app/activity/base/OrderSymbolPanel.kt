/*
 * Extends the order preview panel so that, after the base binding, the symbol view shows a
 * subtitle built from the record's contract description and its labelled symbol spans. A null
 * record leaves whatever the base class wrote.
 */
package app.activity.base

import android.app.Activity
import android.view.View
import android.widget.TextView
import app.contracts.ContractDescription2
import atws.app.R
import atws.shared.activity.orders.OrderPreviewPanel
import atws.shared.util.BaseUIUtil
import control.Record

class OrderSymbolPanel(
    activity: Activity,
    root: View,
    clickListener: View.OnClickListener,
    isWhatIfOrder: Boolean,
    record: Record
) :
    OrderPreviewPanel(activity, root, clickListener, isWhatIfOrder, record) {
    override fun bindRecord(rec: Record?) {
        super.bindRecord(rec)
        if (rec != null) {
            val symbolView = symbolView
            val description = ContractDescription2.describeRecord(rec)
            val symbolSpan = BaseUIUtil.buildRecordLabelWithSpans(symbolView.context, rec)
            symbolView.text = BaseUIUtil.buildSubtitleSpan(description, symbolSpan)
        }
    }

    /**
     * Looked up once from root by R.id.symbol; bindRecord overwrites its text on every non-null
     * record.
     */
    val symbolView: TextView =
        root.findViewById(
            R.id.symbol
        )

}
