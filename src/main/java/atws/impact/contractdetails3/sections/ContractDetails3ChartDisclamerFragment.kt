/*
 * Shows the chart disclaimer text only while ChartUtils reports that ordering is blocked for the
 * current record, and hides it otherwise. The view is looked up in onViewReady and released in
 * clearRootView, so records that arrive while no view is bound change nothing.
 */
package atws.impact.contractdetails3.sections

import android.os.Bundle
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.chart.ChartUtils
import control.Record

class ContractDetails3ChartDisclamerFragment : BaseContractDetailsFragment<BaseSubscription>() {
    var chartDisclaimerView: TextView? = null

    override fun getLayoutResId() = super.getLayoutResId()

    override fun getLogName() = "ContractDetails3ChartDisclamerFragment"

    override fun setRecord2(record: Record) {
        super.setRecord2(record)
        chartDisclaimerView?.visibility = if (ChartUtils.isOrderingBlocked(record)) View.VISIBLE else View.GONE
    }

    override fun clearRootView() {
        // The reference is cleared before super so later records no longer touch a detached view.
        chartDisclaimerView = null
        super.clearRootView()
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        chartDisclaimerView = view.findViewById(R.id.chartDisclaimer)
    }
}
